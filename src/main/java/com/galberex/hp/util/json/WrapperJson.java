/*
 * Mutable holder pairing an integer command class and a command string with an arbitrary payload
 * object. The getters return whatever the constructor or setters stored, with no checks.
 */
package com.galberex.hp.util.json;

public class WrapperJson {

	private int command_class; 
	private String command;
	private Object object;
	
	/**
	 * 負責將原本的object JSON 封裝到這個WrapperJson
	 * */
	public WrapperJson (int command_class , String command, Object object ){
		this.command_class = command_class;
		this.command = command;
		this.object = object;
	}
	
	public  void setCommandClass(int command_class){
		this.command_class = command_class;
	}
	
	public  void setCommand(String command){
		this.command = command;
	}
	
	public  void setObject(Object object){
		this.object = object;
	}
	
	public  int getCommandClass(){
		return this.command_class;
	}
	
	public  String getCommand(){
		return this.command;
	}
	
	public  Object getObject(){
		return this.object;
	}
	
}
