/*
 * Declares the setter through which an activity receives the ActivityObserver it reports to.
 */
package com.renratia.activity;

public interface ObservableActivity {
  public void setActivityObserver(ActivityObserver observer);  
}
