/*
 * Drives a list of tasks on a module's schedule. addTask hands each task the module and schedule,
 * and init runs each task's init once. start begins a loop in which process waits refresh time
 * units, calls step, then queues itself again. A task that throws during init or a step is logged
 * and disabled, and disabled tasks are skipped from then on.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.Commands;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class TaskRunner <M extends AbstractModule, C extends Commands>
{
  protected M module;
  protected C schedule;
  protected Model model;
  private List<VCTask<M,C>> tasks=new ArrayList<>();
  private long refresh=10;

  public TaskRunner(M module)
  {
    this.module=module;
    // Unchecked cast: the runner takes whatever schedule object the module returns as type C.
    this.schedule=(C) module.getSchedule();
    this.model=module.getModel();
  }
  
  public void addTask(VCTask<M, C> task)
  {
    task.setModule(module);
    task.setSchedule(schedule);
    tasks.add(task);
  }

  public long getRefresh()
  {
    return refresh;
  }

  public void setRefresh(long refresh)
  {
    this.refresh=refresh;
  }
  
  
  public void start()
  {
    process();
  }
  
  protected void process()
  {
    schedule.startSerial();
    // The wait uses refresh as read when the cycle is queued, while step reads it when it runs. So
    // a change made through setRefresh fully applies from the next cycle.
    schedule.waitTime(refresh);
    schedule.callFunction(()->step(refresh));
    // Because process queues itself from inside its own block, the cycle repeats with no stop
    // condition in this class.
    schedule.callFunction(()->process());
    schedule.end();
  }
  
  public void init()
  {    
    int n=tasks.size();
    for(int i=0;i<n;i++)
    {
      VCTask<M, C> ct=tasks.get(i);
      try
      {
        ct.init();
      }
      catch (Throwable ex)
      {
        VCTask.log.log(Level.SEVERE, "Task "+ct.getId()+" init() method generated exception, task will be disabled", ex);
        if(ex!=null)
        {
          // Only the first stack frame that lies in the task's own class is logged, which points
          // at the failing line inside the task.
          for(StackTraceElement ste : ex.getStackTrace())
          {
            if(ct.getClass().getName().equals(ste.getClassName()))
            {
              VCTask.log.log(Level.SEVERE, "Cause is: {0} at line {1} of class {2}", 
                      new Object[]{ex.getMessage(),ste.getLineNumber(),ste.getClassName()});
              break;
            }
          }          
        }
        ct.disable();
      }
    }
  }
  
  public long step(long dt)
  {
    int n=tasks.size();
    for(int i=0;i<n;i++)
    {
      VCTask<M, C> ct=tasks.get(i);
      if(ct.isEnabled()) 
        if(ct.shouldRun(dt))
        {
          try
          {
            ct.process(dt);
          }
          catch (Exception ex)
          {
            VCTask.log.log(Level.SEVERE, "Task "+ct.getId()+" generated exception", ex);
            ct.disable();
          }
        }
    }
    // Always returns 0.
    return 0;
  }
  
  void dispose()
  {
    tasks=null;
  }
  
}
