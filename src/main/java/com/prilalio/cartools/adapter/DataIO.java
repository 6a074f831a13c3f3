/*
 * Declares a generic list-style contract: size, reading items, adding, replacing and removing them
 * by value or by index, a membership test, a clear, and two callbacks for the empty and non-empty
 * states.
 */
package com.prilalio.cartools.adapter;

import java.util.ArrayList;
import java.util.List;

interface DataIO<T> {
	public int getSize();


	public ArrayList<T> getAll();
	public T get(int index);


	public void add(T item);
	public void addAll(List<T> items);
	public void addAt(int index, T item);
	public void addAllAt(int index, List<T> items);


	public void replace(T oldItem,T newItem);
	public void replaceAll(List<T> items);
	public void replaceAt(int index, T newItem);


	public void remove(T item);
	public void removeAll(List<T> items);
	public void removeAt(int index);
	
	
	public boolean contains(T item);
	

	public void onEmptyData();
	public void onHasData();
	public void clear();

}
