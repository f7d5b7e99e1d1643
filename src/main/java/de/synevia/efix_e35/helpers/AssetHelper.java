/*
 * Reads text assets bundled with the app and maps JSON assets onto objects of the class parameter.
 * getContent reads the whole asset through readTextFile and hands the string to Gson.
 * getInstanceOfT builds an empty object through the no-argument constructor. The Context given at
 * construction is used only for its asset manager.
 */
package de.synevia.efix_e35.helpers;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetHelper<T> {

    private Context mContext;

    public AssetHelper(Context context) {
        mContext = context;
    }

    public T getInstanceOfT(Class<T> type) {
        try {
            // Needs an accessible no-argument constructor; otherwise the exception is printed and
            // null is returned.
            return type.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    public T getContent(String file, Class<T> type) {
        Gson gson = new Gson();
        String jsonStr = readTextFile(file);
        return gson.fromJson(jsonStr, type);
    }

    public String readTextFile(String fileName) {
        StringBuilder result = new StringBuilder();
        InputStream stream = null;
        try {
            stream = mContext.getAssets().open(fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String tmp = null;
            // readLine strips line endings, so lines are joined with nothing between them: "a\nb"
            // becomes "ab".
            while ((tmp = in.readLine()) != null)
                result.append(tmp);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                // If the asset can't be opened, stream is still null here, the close ends in the
                // caught NullPointerException, and an empty string is returned.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return result.toString();
    }
}
