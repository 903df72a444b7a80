/*
 * Parses a JSON recognition reply into status, message, amount and per-segment candidate lists.
 * When status is above 1 and amount is positive, content is read first as objects with num, res
 * and con arrays; if that fails, it is read as one flat string array. Segment and candidate counts
 * are capped so they fit the fixed arrays.
 */
package com.evrovan.speech.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	private int status;
	private String message; 
	private int nums[]; 
	private int amount; 
	private double[][] confidences;
	private List<List<String>> results;
	int capacity;

	/**
	 * The capacity bounds how many segments are kept; each segment holds at most five
	 * candidates.
	 */
	public ResponseParser(int capacity){
		results = new ArrayList<List<String>>();
		nums = new int[capacity];
		confidences = new double[capacity][5]; 
		this.capacity=capacity;
		reset();
	}
	
	/**
	 * Starts a new results list, so a list already handed out keeps its content.
	 */
	public void reset(){
		status=-65; 
		message="";
		amount=0;
		results = new ArrayList<List<String>>();
	}
	
	public int getStatus(){
		return status;
	}
	public int getAmount(){
		return amount;
		
	}
	public List<List<String>> getResults(){
		return results;
	}
	/**
	 * parse does not clear earlier results; call reset between replies, or lists keep growing.
	 */
	public ResponseParser parse(String response) throws JSONException {
		JSONObject jsonObject = new JSONObject(response); 
		status = jsonObject.getInt("status"); 
		
		message=jsonObject.getString("message");
		amount=jsonObject.getInt("amount");
		StringBuilder sb= new StringBuilder();
		
		if(status > 1&&amount>0){
			JSONArray c = jsonObject.getJSONArray("content"); 
			// amount is capped to capacity so nums and confidences are never indexed past their
			// length.
			if(amount >capacity) { amount=capacity; } 
			//尝试读一个数组
			try{
				JSONObject  jsonObj1 = c.getJSONObject(0); 
			   //如果能读出来就按照二维数组读
				for (int i = 0; i < amount; i++) { 
					List<String> result=new ArrayList<String>(); 
					nums[i] = c.getJSONObject(i).getInt("num"); 
					// The cap of 5 matches the width of confidences.
					if(nums[i] > 5) {
						nums[i]=5;
					} 
					sb.append("\r\n"+i+" num:"+nums[i]);
					for (int j = 0; j < nums[i]; j++) {
						result.add(c.getJSONObject(i).getJSONArray("res").getString(j));
						confidences[i][j] = c.getJSONObject(i).getJSONArray("con").getDouble(j); 
						sb.append("\r\n"+i+" "+j+" ==== res:"+c.getJSONObject(i).getJSONArray("res").getString(j)+"con:"+confidences[i][j]);
					}
					results.add(result); 
				}
			}catch(JSONException e){
				//读不出来就按照一维数组读
				List<String> result=new ArrayList<String>();
			    int num = c.length(); 
			    if(num > 5){
			    	num=5; 
			    }
			    for (int i = 0; i < num; i++) { 
			    	result.add(c.getString(i)); 
			    	sb.append("\r\n"+i +" ==== "+c.getString(i)); 
			    }
			    results.add(result); 
			    amount=1;
			    nums[0]=num;
			}
			
		}
		return this;
	}
}
