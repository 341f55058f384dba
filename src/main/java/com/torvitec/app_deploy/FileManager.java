package com.torvitec.app_deploy;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to abstract common file IO tasks
 *
 */
class FileManager {

    private Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    /**
     * Reads the specified asset's contents into a {@code String}
     *
     * @param filePath Location of the asset to read
     * @return File contents string (could be JSON etc.) or {@code null} if it can't be read
     */
    public String readStringAsset(String filePath) {
        // Stays null when the asset can't be opened or read, and callers treat null as failure.
        String fileContents = null;
        AssetManager assetManager;
        InputStream inputStream;

        try {
            assetManager = this.context.getAssets();
            inputStream = assetManager.open(filePath);
            // InputStreamReader decodes with the platform default charset.
            fileContents = this.readStringInput(new InputStreamReader(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileContents;
    }

    /**
     * Reads the specified asset's contents into a {@code JSONObject}
     *
     * @param filePath Location of the asset to read
     * @return File contents parsed as {@code JSONObject} or {@code null} if it can't be read or parsed
     */
    public JSONObject readJsonAsset(String filePath) {
        JSONObject json = null;

        String fileContents = this.readStringAsset(filePath);

        if (fileContents != null) {
            try {
                json = new JSONObject(fileContents);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Reads a file from disk into a string, or returns null when it can't be opened or read.
     */
    public String readStringFile(File file) {
        String fileContents = null;

        try {
            Reader reader = new FileReader(file);
            fileContents = this.readStringInput(reader);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileContents;
    }

    /**
     * Returns null when the file can't be read or its contents aren't a JSON object.
     */
    public JSONObject readJsonFile(File file) {
        JSONObject json = null;

        String fileContents = this.readStringFile(file);

        if (fileContents != null) {
            try {
                json = new JSONObject(fileContents);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Reads the specified {@code Reader}'s contents into a {@code String}
     *
     * @return Reader contents string (could be JSON etc.) or {@code null} on read error
     */
    private String readStringInput(Reader reader) {
        String fileContents = null;
        BufferedReader bufferedReader;
        StringBuilder stringBuilder;
        String line;

        try {
            bufferedReader = new BufferedReader(reader);
            stringBuilder = new StringBuilder();

            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips "\n" and "\r\n", and every line gets "\n" back, so "a\r\nb"
                // becomes "a\nb\n".
                stringBuilder.append(line).append('\n');
            }

            bufferedReader.close();

            // Empty input gives "" rather than null.
            fileContents = stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileContents;
    }

}
