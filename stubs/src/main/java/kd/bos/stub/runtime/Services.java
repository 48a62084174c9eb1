package kd.bos.stub.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import com.alibaba.fastjson.JSON;

/**
 * Part of the platform stand-in: micro-services called by name. kd-services.properties (the
 * project's own, src/main/resources) and kd-stub-services.properties (other modules' and the
 * platform's stand-ins, stubs/src/main/resources) map a service name to its implementation class. A call runs the
 * public method of that name and argument count, arguments converted to its parameter types.
 */
public final class Services {
    private static Properties registry;

    private Services() {
    }

    public static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try {
                // the stand-ins' file has a name of its own: both resource folders are copied into one
                for (String name : new String[] {"kd-services.properties", "kd-stub-services.properties"}) {
                    Enumeration<URL> files = Services.class.getClassLoader().getResources(name);
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            registry.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    /** The service's implementation: a registered name, or a class name. */
    public static Object instance(String service) {
        String className = registry().getProperty(service, service);
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No service " + service, e);
        }
    }

    public static Object invoke(String service, String methodName, Object[] args) {
        Object target = instance(service);
        Object[] given = args == null ? new Object[0] : args;
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == given.length) {
                Object[] converted = new Object[given.length];
                for (int i = 0; i < given.length; i++) {
                    converted[i] = convert(given[i], method.getGenericParameterTypes()[i], method.getParameterTypes()[i]);
                }
                try {
                    return method.invoke(target, converted);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " with " + given.length + " arguments on service " + service);
    }

    private static Object convert(Object value, java.lang.reflect.Type type, Class<?> raw) {
        if (value == null || raw.isInstance(value) && !(value instanceof java.util.Collection) && !(value instanceof java.util.Map)) {
            return value;
        }
        if (value instanceof java.util.Collection && raw.isArray()
            && ((java.util.Collection<?>) value).stream().allMatch(raw.getComponentType()::isInstance)) {
            // a list of objects (e.g. loaded bills) given for an array parameter
            java.util.Collection<?> items = (java.util.Collection<?>) value;
            return items.toArray((Object[]) java.lang.reflect.Array.newInstance(raw.getComponentType(), items.size()));
        }
        // written as a remote call writes it: a data object as its values
        return JSON.parseObject(kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value), type);
    }
}
