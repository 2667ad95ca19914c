/*
 * Container interceptor that takes the client context carried in each call's payload and activates
 * it through ClientContextFactory before home and bean calls proceed. For remote bean calls whose
 * declaring class has debug logging enabled, it also times the call. When the call ends, even by
 * throwing, it logs the method name, the caller's account and the elapsed milliseconds.
 */
package com.braritro.framework.client;

import com.braritro.framework.client.context.ClientContext;
import com.braritro.framework.client.context.ClientContextFactory;
import com.braritro.framework.logger.session.LogUtil;

import java.util.HashSet;

import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;

public class BraritroClientContextInterceptor extends AbstractInterceptor
{

    /**
     * Method names that are never timed or logged.
     */
    private static final HashSet<String> logMethodsToIgnore = new HashSet<String>()
    {

        {
            add("remove");
        }
    };

    public Object invokeHome(Invocation mi) throws Exception
    {
        ClientContext ctx = null;
        try
        {
            ctx = (ClientContext) mi.getPayloadValue("POWERPRO_CLIENT_CONTEXT");
            if (ctx != null)
            {
                ClientContextFactory.activateContext(ctx);
            }
        }
        catch (Exception ex1)
        {
            throw ex1;
        }
        return super.invokeHome(mi);
    }

    public Object invoke(Invocation mi) throws Exception
    {
        ClientContext ctx = null;
        try
        {
            ctx = (ClientContext) mi.getPayloadValue("POWERPRO_CLIENT_CONTEXT");
            if (ctx != null)
            {
                ClientContextFactory.activateContext(ctx);
            }
        }
        catch (Exception ex1)
        {
            throw ex1;
        }
        boolean debugEnabled = false;
        // The log line names the account, so timing is only turned on when a context arrived;
        // local calls are never timed.
        if (!mi.isLocal() && !logMethodsToIgnore.contains(mi.getMethod().getName()) && LogUtil.isDebugEnabled(mi.getMethod().getDeclaringClass()))
        {
            debugEnabled = ctx != null;
        }

        long start = System.currentTimeMillis();
        try
        {
            return super.invoke(mi);
        }
        finally
        {
            if (debugEnabled)
            {
                // Runs inside finally, so an exception from logging would replace the call's own
                // result or exception; it is printed and dropped instead. For a call taking 42 ms,
                // the message reads "took 42ms".
                try
                {
                    LogUtil.debug(mi.getMethod().getDeclaringClass(), String.format("<html>Method <b>%1$s</b> invoked by account <b>%2$d</b> and took <b>%3$dms</b> to execute.</html>", mi.getMethod().getName(), ctx.getAccount(), System.currentTimeMillis() - start));
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
