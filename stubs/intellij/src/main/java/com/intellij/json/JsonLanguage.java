// Stand-in for IntelliJ's JsonLanguage: the JSON language the stand-in's JSON parser serves.
package com.intellij.json;

import com.intellij.lang.Language;

public class JsonLanguage extends Language {
    public static final JsonLanguage INSTANCE = new JsonLanguage();

    protected JsonLanguage() {
        super("JSON", "application/json");
    }
}
