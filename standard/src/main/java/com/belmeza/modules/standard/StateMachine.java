/*
 * Runs a state machine in which state n is handled by a public no-argument void method named
 * state_<n>, found by reflection and cached in handlers. switchState queues a change of state
 * followed by update, and update runs the current handler and follows any state change it makes.
 * setVar and scheduleUpdate use pendingUpdate so that update is queued at most once until it runs.
 * trigger is hooked to StateVar listeners by updateOn and runs update at once unless a handler has
 * set busy.
 */
package com.belmeza.modules.standard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class StateMachine extends ProgrammableLogics
{
    /**
     * True while an update is queued and not yet run, so repeated setVar or scheduleUpdate calls
     * queue only one update.
     */
    protected boolean pendingUpdate=false;
    protected int state;
    protected boolean busy;
    private boolean watchdog;
    private Method currentHandler;
    protected Map<Integer,Method> handlers=new HashMap<>();
  

    protected void setVar(StateVar v, Object value)
    {
      schedule.startSerial();
      // The write runs when the serial block reaches it, so the variable's listeners fire then,
      // not when setVar is called.
      schedule.callFunction(()->v.write(value));
      if(!pendingUpdate)
      {
        pendingUpdate=true;
        schedule.callFunction(()->this.update());
      }      
      schedule.end();
    }
    
    protected void trigger()
    {
      if(!busy) update();
    }

    public void updateOn(StateVar sv)
    {
      sv.addListener(this::trigger);
    }
    
    
    public void update()
    {
      // Both flags are cleared before the handler runs, so a handler may set busy again or queue
      // another update.
      busy=false;
      pendingUpdate=false;
      // If no state has been entered yet, or the state's handler was not found, update does
      // nothing.
      if(currentHandler!=null)
      {
        boolean check=true;
        while(check && currentHandler!=null)
        {
          check=false;
          int prevState=state;
          try
          {
            currentHandler.invoke(this);
            // Loops, with the new state's handler, while the handler moved to a new state and did
            // not mark itself busy; a handler that only changes state can chain through several
            // states in one call.
            check=(state!=prevState && !busy);
            if(check) toState(state);
          }
          catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
          {
            Logger.getLogger(StateMachine.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
      }
    }
    
    public void scheduleUpdate()
    {
      if(pendingUpdate) return;
      pendingUpdate=true;
      schedule.startSerial();
      schedule.callFunction(()->this.update());
      schedule.end();
    }
    
    public void switchState(int s)
    {
      schedule.startSerial();
      schedule.callFunction(()->toState(s));
      schedule.callFunction(()->update());
      schedule.end();
    }

    private void toState(int s)
    {
      try
      {
        System.out.println(getClass().getName()+"-> Switching to "+s);
        state=s;
        // Until state_<s> has been found once, the map misses and the method is looked up. A
        // missing or non-void method leaves currentHandler null, so update stops running handlers.
        currentHandler=handlers.get(s);
        if(currentHandler==null)
        {
          // handlers are looked up by name: public void state_<n>()
          Method m=getClass().getMethod("state_"+s);
          if(m.getReturnType().equals(Void.TYPE))
          {
            currentHandler=m;
            handlers.put(s, m);
          }
        }
      }
      catch (NoSuchMethodException | SecurityException ex)
      {
        Logger.getLogger(StateMachine.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    
    public int getState()
    {
      return state;
    }
}
