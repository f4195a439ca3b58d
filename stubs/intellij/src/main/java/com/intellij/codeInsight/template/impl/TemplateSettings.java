// Stand-in for IntelliJ's TemplateSettings: the live templates that the `defaultLiveTemplates` files declare.
package com.intellij.codeInsight.template.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.JDOMUtil;
import org.jdom.Element;
import standin.editor.LiveTemplatesFileBean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class TemplateSettings {
    private static final ExtensionPointName<LiveTemplatesFileBean> EP = new ExtensionPointName<>("com.intellij.defaultLiveTemplates");
    private List<TemplateImpl> myTemplates;

    public static TemplateSettings getInstance() {
        return ApplicationManager.getApplication().getService(TemplateSettings.class);
    }

    public TemplateImpl getTemplate(String key, String group) {
        for (TemplateImpl t : getTemplates()) {
            if (t.getKey().equals(key) && group.equals(t.getGroupName())) return t;
        }
        return null;
    }

    /**
     * Reads every defaultLiveTemplates file once, on the first call, and keeps that list from then
     * on. Unlike IntelliJ's class, this stub holds no templates that a user added or edited, and
     * it has no way to add or remove templates.
     */
    public synchronized List<TemplateImpl> getTemplates() {
        if (myTemplates == null) {
            List<TemplateImpl> all = new ArrayList<>();
            for (LiveTemplatesFileBean bean : EP.getExtensionList()) all.addAll(load(bean.file));
            myTemplates = all;
        }
        return myTemplates;
    }

    private static List<TemplateImpl> load(String file) {
        String path = file.startsWith("/") ? file.substring(1) : file;
        if (!path.endsWith(".xml")) path += ".xml";
        List<TemplateImpl> out = new ArrayList<>();
        try (InputStream in = TemplateSettings.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("no live template file " + path);
            Element set = JDOMUtil.load(in);
            String group = set.getAttributeValue("group");
            for (Element e : set.getChildren("template")) {
                TemplateImpl t = new TemplateImpl(e.getAttributeValue("name"), e.getAttributeValue("value"), group);
                t.setToReformat(Boolean.parseBoolean(e.getAttributeValue("toReformat")));
                t.setToShortenLongNames(Boolean.parseBoolean(e.getAttributeValue("toShortenFQNames")));
                for (Element v : e.getChildren("variable")) {
                    t.addVariable(v.getAttributeValue("name"), v.getAttributeValue("expression", ""),
                        v.getAttributeValue("defaultValue", ""), Boolean.parseBoolean(v.getAttributeValue("alwaysStopAt")));
                }
                Element context = e.getChild("context");
                if (context != null) t.getTemplateContext().readTemplateContext(context);
                out.add(t);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read live templates " + path, e);
        }
        return out;
    }
}
