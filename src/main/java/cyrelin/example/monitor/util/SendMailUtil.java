/*
 * Sends email through Hutool MailUtil, rotating over SMTP accounts that are loaded once when the
 * bean is built. Each send advances a shared counter and uses the account at the new position, so
 * successive messages spread over all accounts. The recipient-list and single-recipient overloads
 * end in the list-of-recipients, string-content method, whose result is whatever MailUtil.send
 * returns.
 */
package cyrelin.example.monitor.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class SendMailUtil {
    Log log = LogFactory.get();
    /**
     * Rotation position shared by all callers; AtomicInteger lets concurrent sends each advance it
     * by one step.
     */
    private AtomicInteger accountIndex = new AtomicInteger(0);
    private List<MailAccount> accountList = new ArrayList<>();

    static {
        // Set in a static block so it applies before any message is built; it stops JavaMail from
        // splitting long MIME parameters, such as long attachment file names, into several parts.
        System.setProperty("mail.mime.splitlongparameters", "false");
    }

    /**
     * Reads a JSON array of {address, password, host, port} from mailUser.json on the classpath.
     * Every account uses SSL; host and port default to smtp.exmail.qq.com and 465. An empty array
     * leaves no accounts, and sendMail then throws.
     */
    public SendMailUtil() {
        String mailUserFile = ResourceUtil.readUtf8Str("mailUser.json");
        JSONArray jsonArray = JSONUtil.parseArray(mailUserFile);
        for (Object o : jsonArray) {
            JSONObject obj = (JSONObject) o;
            MailAccount mailAccount = new MailAccount();
            mailAccount.setUser(obj.getStr("address"));
            mailAccount.setPass(obj.getStr("password"));
            mailAccount.setHost(obj.getStr("host", "smtp.exmail.qq.com"));
            mailAccount.setPort(obj.getInt("port", 465));
            mailAccount.setSocketFactoryPort(mailAccount.getPort());
            mailAccount.setAuth(true);
            mailAccount.setSslEnable(true);
            mailAccount.setFrom(obj.getStr("address"));
            accountList.add(mailAccount);
        }
    }

    public String sendMail(List<String> tos, String subject, String content, boolean isHtml, File... files) {
        // The counter is advanced before use, so with three accounts the first sends use indices
        // 1, 2, 0, 1; with one account (0+1)%1 always gives 0.
        MailAccount mailAccount = accountList.get(accountIndex.updateAndGet(n -> (n + 1) % accountList.size()));

        return MailUtil.send(mailAccount, tos, subject, content, isHtml, files);
    }

    public String sendMail(List<String> tos, String subject, List<String> contentList, boolean isHtml, File... files) {
        // Joining with <br/> shows the parts on separate lines only when isHtml is true.
        return sendMail(tos, subject, CollUtil.join(contentList, "<br/>"), isHtml, files);
    }

    /**
     * Wraps the single address in a one-element list and delegates.
     */
    public String sendMail(String to, String subject, String content, boolean isHtml, File... files) {
        return sendMail(Arrays.asList(to), subject, content, isHtml, files);
    }
}
