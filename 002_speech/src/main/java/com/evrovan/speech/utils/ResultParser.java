/*
 * Parses a JSON recognition response into status, message and count fields and a growing list of
 * candidate lists. When status is above 1 and the count is positive, content is read either as
 * objects that hold num, res and con arrays, giving up to five candidates and confidences per
 * sentence, or as a plain string array that becomes one list of at most five strings. Results pile
 * up across parse calls; reset clears only the scalar fields. Arrays sized by maxCount cap how
 * many sentences one response can add.
 */
package com.evrovan.speech.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser {
    private int status;
    private String message;
    private int amount;

    private int[] nums;
    private double[][] confidences;
    private List<List<String>> results = new ArrayList<List<String>>();

    int maxCount;

    /**
     * nums gets one slot per sentence, and confidences gets five per sentence to match the
     * per-sentence cap in parse.
     */
    public ResultParser(int maxCount) {
        nums = new int[maxCount];
        confidences = new double[maxCount][5];
        this.maxCount = maxCount;
        reset();
    }

    /**
     * -65 marks that nothing has been parsed yet. The results list, nums and confidences are left
     * as they are.
     */
    public void reset() {
        status = -65;
        message = "";
        amount = 0;
    }

    public int getStatus() {
        return status;
    }

    public int getAmount() {
        return amount;
    }

    public List<List<String>> getResults() {
        return results;
    }

    /**
     * Parses a recognition response and appends its candidates to the results.
     */
    public ResultParser parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        status = root.getInt("status");// 状态
        message = root.getString("message");
        amount = root.getInt("amount");// 结果条数
        StringBuilder sb = new StringBuilder();
        if (status > 1 && amount > 0) {
            JSONArray array = root.getJSONArray("content");
            // The amount is clamped to the array capacity, so an amount of 8 with maxCount 3 reads
            // only 3 sentences.
            if (amount > maxCount) {
                amount = maxCount;
            }
            try {
                // This probe throws JSONException when the first element is not an object, which
                // sends a plain string array to the catch branch.
                array.getJSONObject(0);
                for (int i = 0; i < amount; i++) {
                    // 每句取5条
                    List<String> recSenSegs = new ArrayList<String>();

                    nums[i] = array.getJSONObject(i).getInt("num");
                    // Capped at 5 because each confidences row holds five values.
                    if (nums[i] > 5) {// 五条
                        nums[i] = 5;
                    }
                    sb.append("\r\n" + i + " num:" + nums[i]);
                    for (int j = 0; j < nums[i]; j++) {
                        recSenSegs.add(array.getJSONObject(i).getJSONArray("res").getString(j));
                        // The confidence comes from the parallel con array at the same index as
                        // its res string.
                        confidences[i][j] = array.getJSONObject(i).getJSONArray("con").getDouble(j);
                        sb.append("\r\n" + i + " " + j + " ==== res:"
                                + array.getJSONObject(i).getJSONArray("res").getString(j) + "con:"
                                + confidences[i][j]);
                    }
                    results.add(recSenSegs);
                }
            } catch (JSONException e) {
                // 每句取5条
                List<String> recSenSegs = new ArrayList<String>();
                // The catch also runs for a JSONException thrown later in the loop, after some
                // lists may already be added. It keeps at most five strings, then sets amount to 1
                // and nums[0] to their count.
                int len = array.length();
                if (len > 5) {
                    len = 5;
                }
                for (int i = 0; i < len; i++) {
                    recSenSegs.add(array.getString(i));
                    sb.append("\r\n" + i + " ==== " + array.getString(i));// debug
                }
                results.add(recSenSegs);
                amount = 1;
                nums[0] = len;
            }
        }
        // Returning the parser lets a call such as parse(json).getResults() be chained.
        return this;
    }
}
