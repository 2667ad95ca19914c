/*
 * Marker type for listeners on web operations; adds nothing to OperationListener.
 */
package com.braritro.framework.web.base;

import com.braritro.framework.client.base.OperationListener;

public interface WebOperationListener extends OperationListener {
    
}
