/*
 * Pairs one integer ID with a list of further IDs, as returned by the controller's native send,
 * reply and draft calls.
 */
package com.bellano.bimx.hm.teamworkclient;

import java.util.ArrayList;

public class MessageUpdatePair {
	private int first;
	private ArrayList<Integer> second;
	public void setFirst(int id){
		first = id;
	}
	public void addSecond(int id){
		if(second==null){
			second = new ArrayList<Integer>(); 
		}
		second.add(id);
	}
	public int getFirst(){
		return first;
	}
	/**
	 * Null until addSecond is first called.
	 */
	public ArrayList<Integer> getSecond(){
		return second;
	}

}
