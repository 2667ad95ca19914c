/*
 * Attaches the caller's current client context to every invocation under a fixed key, which
 * BraritroClientContextInterceptor reads back, and then passes the call on.
 */
package com.braritro.framework.client;

import com.braritro.framework.client.context.ClientContextFactory;

import org.jboss.invocation.Invocation;
import org.jboss.proxy.ejb.GenericEJBInterceptor;

public class BrariTroSessionInterceptor extends GenericEJBInterceptor
{

    public BrariTroSessionInterceptor()
    {
    }

    @Override
    public Object invoke(Invocation mi) throws Throwable
    {
        mi.setValue("POWERPRO_CLIENT_CONTEXT", ClientContextFactory.getClientContext());
        return getNext().invoke(mi);
    }
}
