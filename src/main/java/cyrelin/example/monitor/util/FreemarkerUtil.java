/*
 * Turns a template string into a Hutool Template through one engine, built from a default
 * TemplateConfig and reused by every call of this bean.
 */
package cyrelin.example.monitor.util;

import cn.hutool.extra.template.Template;
import cn.hutool.extra.template.TemplateConfig;
import cn.hutool.extra.template.TemplateEngine;
import cn.hutool.extra.template.TemplateUtil;

import org.springframework.stereotype.Component;

@Component
public class FreemarkerUtil {
    TemplateEngine engine = TemplateUtil.createEngine(new TemplateConfig());

    public Template getTemplate(String templateString) {
        return engine.getTemplate(templateString);
    }
}
