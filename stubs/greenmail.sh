#!/usr/bin/env bash
# Stand-in for the SMTP server that SendMailUtil sends through: GreenMail's standalone server
# (com.icegreen:greenmail-standalone, from Maven Central) on loopback, SMTPS on 3465 as the shipped
# mailUser.json expects, and IMAP on 3143 to read the mail back (its web API on 8025, off the program's
# 8080). Any login is accepted.
# It serves a self-signed certificate from stubs/target/greenmail.p12, made here on first start;
# start the program with that file as its trust store (see the README).
set -euo pipefail
cd "$(dirname "$0")"
version=2.1.13
mkdir -p target
jar=target/greenmail-standalone-$version.jar
if [ ! -f "$jar" ]; then
    mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$version -DoutputDirectory=target
fi
if [ ! -f target/greenmail.p12 ]; then
    keytool -genkeypair -alias greenmail -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore target/greenmail.p12 -storepass changeit
fi
exec java -Dgreenmail.setup.test.smtps -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
    -Dgreenmail.auth.disabled -Dgreenmail.api.port=8025 -Dgreenmail.tls.keystore.file=target/greenmail.p12 \
    -Dgreenmail.tls.keystore.password=changeit -jar "$jar"
