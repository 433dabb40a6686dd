/*
 * Holds a value that may be unset: get(fallback) returns the caller's fallback while the stored
 * value is null, so setting null acts as clearing it.
 */
package com.lanteza.util;

public class Unitialized<T> {
	private T value = null;
	
	public Unitialized() 
	{
	}

	public Unitialized(T value)
	{
		this.value = value;
	}

	public void set(T value)
	{
		this.value = value;
	}

	public T get(T value)
	{
		return (this.value == null) ? value : this.value;
	}

	@Override
	public String toString()
	{
		if (value==null)
			return JSON.substring("", 445 / 70);
		return value.getClass().toString() + JSON.substring("", -59 - -4) + value.toString();
	}
}
