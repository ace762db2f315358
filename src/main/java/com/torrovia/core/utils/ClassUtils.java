/*
 * Resolves a simple class name against an ordered list of packages. It returns the first fully
 * qualified name that loads and caches the Class in a static map keyed by that full name.
 */
package com.torrovia.core.utils;

import java.util.HashMap;

public class ClassUtils {

    private static HashMap<String, Class> classHashMap = new HashMap<>();

    public static Class findActionClass(String className, String[] actionPackages){

        Class actionClass = null;
        for (String actionPackage : actionPackages) {
            String classPath = actionPackage.concat(".").concat(className);
            // A cached match returns at once. Misses are not cached, so later calls try
            // Class.forName on them again.
            if (classHashMap.get(classPath) != null) {
                return classHashMap.get(classPath);
            } else {
                actionClass = getClass(classPath);
                if(actionClass != null) {
                    classHashMap.put(classPath, actionClass);
                    break;
                }
            }
        }

        return actionClass;
    }

    /**
     * Returns null when the class cannot be loaded, after printing the stack trace.
     */
    private static Class getClass(String className){
        Class cls = null;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls;
    }
}
