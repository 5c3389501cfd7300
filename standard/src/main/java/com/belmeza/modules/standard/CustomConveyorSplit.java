/*
 * Loads a split rule class named by a parameter, creates it with its public no-argument
 * constructor, and then starts the base splitter with that rule. The rule gets the model and its
 * onInit call before super.init runs. A missing name or a failure while loading or creating the
 * class is logged under this module's id.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;

import java.lang.reflect.InvocationTargetException;

@LogicsModule
public class CustomConveyorSplit extends AConveyorSplit implements ISkillFactory {

    @Parameter
    public String splitRuleClass;

    @Override
    protected void init() {
        try {
            if (splitRuleClass != null && !splitRuleClass.isBlank()) {
                Class clazz = Class.forName(splitRuleClass);
                // super.init runs only when the named class implements SplitRule.
                if (SplitRule.class.isAssignableFrom(clazz)) {
                    rule = SplitRule.class.cast(clazz.getConstructor().newInstance());
                    rule.setModel(model);
                    rule.onInit();
                    super.init();
                }
            } else {
                log.severe(id + ": Split rule not set");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException
                | InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException ex) {
            log.severe(id + ": Unable to find splitting rule class: " + splitRuleClass);
        }
    }
}
