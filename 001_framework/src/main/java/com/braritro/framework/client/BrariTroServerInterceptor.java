/*
 * Container interceptor that, before a home or bean call goes on, fills the annotated fields
 * across the bean instance's class hierarchy. @Inject fields get either an immediate JNDI lookup
 * or a lazy proxy, and @Autoincrement fields get a new Autonumber or AutonumberLong or have their
 * existing counter reset. While fields are being set, the declaring class name sits on a
 * per-thread stack, and meeting a name that is already there raises an exception showing the
 * chain. The bean kind decides which calls are skipped: entity beans skip create, remove and
 * findByPrimaryKey, session beans skip remove, and any other context is always processed.
 */
package com.braritro.framework.client;

import com.braritro.framework.anotation.Autoincrement;
import com.braritro.framework.anotation.Inject;
import com.braritro.framework.autonumber.Autonumber;
import com.braritro.framework.autonumber.AutonumberLong;
import com.braritro.framework.autonumber.Resetable;
import com.braritro.framework.util.IdBasedEntityHelper;
import com.braritro.framework.util.client.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Stack;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.sql.DataSource;

import org.jboss.ejb.EnterpriseContext;
import org.jboss.ejb.EntityEnterpriseContext;
import org.jboss.ejb.StatefulSessionEnterpriseContext;
import org.jboss.ejb.StatelessSessionEnterpriseContext;
import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;

public class BrariTroServerInterceptor extends AbstractInterceptor
{

    /**
     * Session bean method names for which preprocessInvocation sets up no fields.
     */
    private static final HashSet<String> sessionBeansMethodsToIgnore = new HashSet<String>()
    {

        {
            add("remove");
        }
    };
    /**
     * Entity bean method names for which preprocessInvocation sets up no fields.
     */
    private static final HashSet<String> entityBeansMethodsToIgnore = new HashSet<String>()
    {

        {
            add("create");
            add("remove");
            add("findByPrimaryKey");
        }
    };

    private void pushInvocation(Invocation mi) throws Exception
    {
        {
            if (mi.getMethod() != null)
            {
                String className = mi.getMethod().getDeclaringClass().getSimpleName();
                // search returns the 1-based distance from the top, or -1 when absent, so any
                // value of 1 or more means the class is already on this thread's stack. The name
                // is pushed before throwing so the message shows the whole cycle, such as [A, B,
                // A], and the finally in anotateInstance pops it again.
                if (invocationStack.get().search(className) >= 1)
                {
                    invocationStack.get().push(className);
                    throw new Exception("Circular reference between beens " + invocationStack.get().toString());
                }
                invocationStack.get().push(className);

            }
        }
    }

    @Override
    public Object invokeHome(Invocation mi) throws Exception
    {
        // Home calls pass through the same ignore lists, so an entity create or findByPrimaryKey
        // is not annotated.
        preprocessInvocation(mi);
        return super.invokeHome(mi);
    }

    private void popInvocation(Invocation mi)
    {
        {
            // Pops only under the same condition that pushInvocation pushes, which keeps the
            // per-thread stack balanced.
            if (mi.getMethod() != null)
            {
                invocationStack.get().pop();
            }
        }
    }
    /**
     * Per thread, so concurrent calls on different threads never see each other's chains; each
     * thread starts with an empty stack.
     */
    static final ThreadLocal<Stack<String>> invocationStack = new ThreadLocal<Stack<String>>()
    {

        @Override
        protected Stack<String> initialValue()
        {
            return new Stack<String>();
        }
    };

    class LazyLookupInvocationHandler implements InvocationHandler
    {

        private String jndi;
        private Class fieldType;
        private EJBContext context;

        LazyLookupInvocationHandler(String jndi, Class fieldType, EJBContext context)
        {
            this.jndi = jndi;
            this.fieldType = fieldType;
            this.context = context;
        }
        private Object instance = null;

        private void lookupInstance() throws Exception
        {
            if (instance != null)
            {
                return;
            }
            // With no JNDI name, home interfaces are resolved by IdBasedEntityHelper.getHome. Bean
            // interfaces are instead looked up under their simple type name, and a bean is made by
            // calling the home's no-argument create.
            if (StringUtil.isEmpty(jndi))
            {
                if (EJBLocalHome.class.isAssignableFrom(fieldType) || EJBHome.class.isAssignableFrom(fieldType))
                {
                    instance = IdBasedEntityHelper.getHome(fieldType, context);
                }
                else if (EJBLocalObject.class.isAssignableFrom(fieldType) || EJBObject.class.isAssignableFrom(fieldType))
                {
                    String jndi = fieldType.getSimpleName();
                    Object homeInstance = context.lookup(jndi);
                    java.lang.reflect.Method createMethod = homeInstance.getClass().getMethod("create");
                    instance = createMethod.invoke(homeInstance);
                }
            }
            else
            {
                Object homeInstance = context.lookup(jndi);
                // A DataSource lookup result is used directly, with no home handling.
                if (DataSource.class.isAssignableFrom(fieldType))
                {
                    instance = homeInstance;
                }
                else
                {
                    try
                    {
                        // Homes with a finder, whatever its key type, are used as they are; others are
                        // session homes to create from
                        java.util.Arrays.stream(homeInstance.getClass().getMethods()).filter(method -> method.getName().equals("findByPrimaryKey"))
                                .findFirst().orElseThrow(() -> new NoSuchMethodException("findByPrimaryKey"));
                        instance = homeInstance;
                    }
                    catch (SecurityException ex)
                    {
                        throw ex;
                    }
                    catch (NoSuchMethodException ex)
                    {
                        // create is looked up and called by reflection because the home's concrete
                        // type is not known here. The InvocationTargetException is unwrapped so
                        // callers see the bean's own exception.
                        java.lang.reflect.Method createMethod = homeInstance.getClass().getMethod("create");
                        try
                        {
                            instance = createMethod.invoke(homeInstance);
                        }
                        catch (InvocationTargetException ex1)
                        {
                            throw (Exception) ex1.getTargetException();
                        }
                    }
                }
            }
        }

        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable
        {
            // Resolves lazily, so a bean that never uses an injected field never looks it up.
            lookupInstance();
            try
            {
                return method.invoke(instance, args);
            }
            catch (InvocationTargetException ex)
            {
                // Rethrows the target's own exception rather than the reflection wrapper, so
                // callers of the proxy see what the bean threw.
                throw ex.getTargetException();
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }

        private void clearInstance()
        {
            instance = null;
        }
    }

    private void anotateInstance(Invocation mi) throws Exception
    {
        {
            if (mi.getEnterpriseContext() instanceof EnterpriseContext)
            {
                try
                {
                    pushInvocation(mi);
                    EnterpriseContext ctx = (EnterpriseContext) mi.getEnterpriseContext();

                    Object instance = ctx.getInstance();
                    Class instanceClass = instance.getClass();
                    // Climbs from the instance's class through each superclass, so annotated
                    // fields declared in parent classes are handled too. setAccessible lets
                    // private fields be read and written.
                    while (instanceClass != null)
                    {
                        Field[] fields = instanceClass.getDeclaredFields();
                        for (int i = 0; i < fields.length; i++)
                        {
                            Field field = fields[i];
                            Inject beanAnotation = field.getAnnotation(Inject.class);
                            if (beanAnotation != null)
                            {
                                field.setAccessible(true);
                                Object fieldValue = field.get(instance);
                                // A null field gets a new value. A field that already holds one of
                                // this interceptor's lazy proxies is kept and only has its cached
                                // target cleared. Any other value, including a proxy with a
                                // different handler, is replaced.
                                if (fieldValue == null)
                                {
                                    initializeFieldValue(ctx, instance, field, beanAnotation);
                                }
                                else
                                {

                                    if (java.lang.reflect.Proxy.isProxyClass(fieldValue.getClass()))
                                    {
                                        Object handler = java.lang.reflect.Proxy.getInvocationHandler(fieldValue);
                                        if (handler instanceof LazyLookupInvocationHandler)
                                        {
                                            LazyLookupInvocationHandler lookupHandler = (LazyLookupInvocationHandler) handler;
                                            lookupHandler.clearInstance();
                                        }
                                        else
                                        {
                                            initializeFieldValue(ctx, instance, field, beanAnotation);
                                        }
                                    }
                                    else
                                    {
                                        initializeFieldValue(ctx, instance, field, beanAnotation);
                                    }

                                }
                            }
                            else
                            {
                                Autoincrement autoIncrementAnotation = field.getAnnotation(Autoincrement.class);
                                if (autoIncrementAnotation != null)
                                {
                                    field.setAccessible(true);
                                    Object autoIncValue = field.get(instance);
                                    // A missing counter, or one that is not Resetable, is replaced
                                    // by a new one of the field's type, while a Resetable one is
                                    // reset in place. If the field type is neither Autonumber nor
                                    // AutonumberLong, the current value is written back unchanged.
                                    if (autoIncValue == null || !(autoIncValue instanceof Resetable))
                                    {
                                        if (Autonumber.class.isAssignableFrom(field.getType()))
                                        {
                                            // Gets the EJB context, the simple name of the class
                                            // named in the annotation's value, and the
                                            // annotation's initialValue.
                                            autoIncValue = new Autonumber(ctx.getEJBContext(), autoIncrementAnotation.value().getSimpleName(), autoIncrementAnotation.initialValue());
                                        }
                                        else if (AutonumberLong.class.isAssignableFrom(field.getType()))
                                        {
                                            autoIncValue = new AutonumberLong(ctx.getEJBContext(), autoIncrementAnotation.value().getSimpleName(), autoIncrementAnotation.initialValue());
                                        }
                                        field.set(instance, autoIncValue);
                                    }
                                    else
                                    {
                                        ((Resetable) autoIncValue).reset();
                                    }

                                }
                            }
                        }
                        instanceClass = instanceClass.getSuperclass();
                    }
                }
                finally
                {
                    popInvocation(mi);
                }

            }
        }
    }

    private void initializeFieldValue(EnterpriseContext ctx, Object instance, Field field, Inject beanAnotation) throws IllegalAccessException, IllegalArgumentException
    {
        String jndi = beanAnotation.value();
        Object fieldValue = null;
        // Final types are looked up at once through the EJB context. Every other type is wrapped
        // in a Proxy implementing field.getType(), which Proxy requires to be an interface. Each
        // injection gets its own handler and so its own cached target.
        if (java.lang.reflect.Modifier.isFinal(field.getType().getModifiers()))
        {
            fieldValue = ctx.getEJBContext().lookup(jndi);
        }
        else
        {
            fieldValue = java.lang.reflect.Proxy.newProxyInstance(field.getType().getClassLoader(), new Class[]
                    {
                        field.getType()
                    }, new LazyLookupInvocationHandler(jndi, field.getType(), ctx.getEJBContext()));
        }
        field.set(instance, fieldValue);
    }

    public Object invoke(Invocation mi) throws Exception
    {
        preprocessInvocation(mi);
      
        return super.invoke(mi);
    }

    private void preprocessInvocation(Invocation mi) throws Exception
    {
        {
            // Invocations without a method are passed on untouched. Otherwise the context type
            // picks the ignore list, and contexts that are neither entity nor session are always
            // annotated.
            if (mi.getMethod() != null)
            {
                Object ec = mi.getEnterpriseContext();
                if (ec instanceof EntityEnterpriseContext)
                {
                    {
                        if (!entityBeansMethodsToIgnore.contains(mi.getMethod().getName()))
                        {
                            anotateInstance(mi);
                        }
                    }
                }
                else if (ec instanceof StatefulSessionEnterpriseContext || ec instanceof StatelessSessionEnterpriseContext)
                {
                    if (!sessionBeansMethodsToIgnore.contains(mi.getMethod().getName()))
                    {
                        anotateInstance(mi);
                    }
                }
                else
                {
                    anotateInstance(mi);
                }

            }
        }
    }
}
