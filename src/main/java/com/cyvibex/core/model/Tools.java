package com.cyvibex.core.model;

import android.view.View;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class Tools {
    public static String clearString(String text) {

        // Both null and the literal text "null" become "".
        if (text == null || text.equals("null")) {
            text = "";
        }
        return text;
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Merges objeto2 into objeto1 in place and returns objeto1. Nested objects present on both
     * sides are merged recursively, and anything else, arrays included, is overwritten. Any
     * exception ends the merge, keeping the keys merged so far.
     */
    public static JSONObject mergeJsonObjects(JSONObject objeto1, JSONObject objeto2) {
        try {
            Iterator<String> iterador = objeto2.keys();
            while (iterador.hasNext()) {
                String key = iterador.next();
                Object valor2 = objeto2.get(key); // Valor en objeto2

                // Verifica si el valor en objeto2 es un objeto JSON y si en objeto1 también lo es
                if (valor2 instanceof JSONObject && objeto1.optJSONObject(key) != null) {
                    // Realiza la fusión recursiva para el objeto JSON
                    JSONObject valor1ObjetoJson = objeto1.getJSONObject(key);
                    objeto1.put(key, mergeJsonObjects(valor1ObjetoJson, (JSONObject) valor2));
                } else {
                    // Simplemente sobrescribe el valor de objeto1 con el de objeto2
                    objeto1.put(key, valor2);
                }
            }
        } catch (Exception e) {
        }

        return objeto1;
    }

}
