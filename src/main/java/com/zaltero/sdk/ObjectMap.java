/*
 * Thin wrapper over a HashMap created with the given initial capacity; values returns the
 * HashMap's live view, and a null key or value behaves exactly as in HashMap.
 */
package com.zaltero.sdk;

import java.util.Collection;
import java.util.HashMap;

class ObjectMap<K, V>
{
  private HashMap<K, V> map = null;

  public ObjectMap(int capacity)
  {
    map = new HashMap<>(capacity);
  }
  
  public V put(K key, V value)
  {
    return map.put(key, value);
  }
  
  public V remove(K key)
  {
    return map.remove(key);
  }
  
  public Collection<V> values()
  {
    return map.values();
  }
  
  /**
   * Copies every entry of the other map, and a duplicate key takes the other map's value.
   */
  public void putAll(ObjectMap<K, V> map)
  {
    this.map.putAll(map.map);
  }
  
  public int size()
  {
    return map.size();
  }
  
  public V get(K key)
  {
    return map.get(key);
  }
  
  public void clear()
  {
    map.clear();
  }
}
