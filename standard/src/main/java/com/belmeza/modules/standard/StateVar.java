/*
 * Holds one value of a declared class. Each write runs every registered listener in the order
 * added, even when the value is unchanged; the same listener added twice runs twice.
 */
package com.belmeza.modules.standard;

import java.util.ArrayList;
import java.util.List;

public class StateVar<T>
{
  protected final Class<T> valueClass;
  protected T value;
  protected List<Runnable> listeners=new ArrayList<>();

  public StateVar(Class<T> valueClass)
  {
    this.valueClass=valueClass;
  }
  
  public StateVar(Class<T> valueClass, T initValue)
  {
    this.valueClass=valueClass;
    value=initValue;
  }
  
  public Class<T> valueClass()
  {
    return valueClass;
  }

  /**
   * The cast is unchecked: the caller picks the result type, and a mismatch only shows where the
   * result is used.
   */
  public <R> R read()
  {
    return (R) value;
  }
  
  public void write(T v)
  {
    value=v;
    notifyListeners();
  }
  
  private void notifyListeners()
  {
    listeners.forEach(c->c.run());   
  }
  
  public void addListener(Runnable c)
  {
    listeners.add(c);
  }
  
  
}
