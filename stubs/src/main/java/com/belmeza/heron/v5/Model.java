// Stand-in for the simulation host: the model that holds the modules, the scene, the clock and
// the random generator. Its small Java API does the host's part: add modules, set their
// parameters from text, connect them, init them in order and run the clock.
package com.belmeza.heron.v5;

import com.belmeza.commands.CommandsDriver;
import com.belmeza.simstatistics.random.RandomGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class Model {
  private final Map<String, AbstractModule> modules = new LinkedHashMap<>();
  private final Map<String, Object> properties = new HashMap<>();
  private final Map<String, Object> variables = new HashMap<>();
  private final Timeline timeline = new Timeline();
  private final RandomGenerator randomGenerator = new RandomGenerator(1);
  private final ResourceManager resourceManager = new ResourceManager();
  private final CommandsDriver driver;

  /** A headless model: no viewer. */
  public Model() {
    this(false);
  }

  public Model(boolean withViewer) {
    driver = new CommandsDriver(withViewer);
  }

  public CommandsDriver getDriver() {
    return driver;
  }

  public long getClock() {
    return timeline.getClock();
  }

  public Timeline getTimeline() {
    return timeline;
  }

  public RandomGenerator getRandomGenerator() {
    return randomGenerator;
  }

  public ResourceManager getResourceManager() {
    return resourceManager;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  /** A variable that parameter text "${name}" refers to. */
  public void setVariable(String name, Object value) {
    variables.put(name, value);
  }

  public AbstractModule getModule(String id) {
    return modules.get(id);
  }

  public List<AbstractModule> getModules() {
    return new ArrayList<>(modules.values());
  }

  public <M extends AbstractModule> M addModule(String id, M module) {
    module.id = id;
    module.model = this;
    module.log = Logger.getLogger(id);
    modules.put(id, module);
    return module;
  }

  public void setParameter(String moduleId, String name, String text) {
    try {
      ((Module) modules.get(moduleId)).setParameter(name, text, variables);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Connects the provider's @BehaviourProvider member (a method called with the consumer module,
   * or with nothing, or a field) to the consumer's @Behaviour member (a method called with the
   * provider module and the value, or a field set to the value).
   */
  public void connect(String providerId, String providerMember, String consumerId, String consumerMember) {
    AbstractModule p = modules.get(providerId), c = modules.get(consumerId);
    try {
      Object value;
      Method pm = method(p, providerMember);
      if (pm != null) {
        value = pm.getParameterCount() == 1 ? pm.invoke(p, c) : pm.invoke(p);
      } else {
        value = p.getClass().getField(providerMember).get(p);
      }
      Method cm = method(c, consumerMember);
      if (cm != null) {
        cm.invoke(c, p, value);
      } else {
        c.getClass().getField(consumerMember).set(c, value);
      }
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot connect " + providerId + "." + providerMember + " to "
          + consumerId + "." + consumerMember, e);
    }
  }

  private static Method method(Object o, String name) {
    for (Method m : o.getClass().getMethods()) {
      if (m.getName().equals(name)
          && (m.isAnnotationPresent(Behaviour.class) || m.isAnnotationPresent(BehaviourProvider.class))) {
        return m;
      }
    }
    return null;
  }

  /** Gives every module its driver and schedule, then inits them in the order they were added. */
  public void init() {
    for (AbstractModule m : modules.values()) {
      ((Module) m).init(driver);
    }
    for (AbstractModule m : modules.values()) {
      ((Module) m).init();
    }
  }

  /** Runs the clock to time (ms). */
  public void runTo(long time) {
    timeline.runTo(time);
  }

  public void destroy() {
    for (AbstractModule m : modules.values()) {
      ((Module) m).destroy();
    }
  }
}
