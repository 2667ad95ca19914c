package com.braritro.powerpro.lan.mserver;

import java.io.Serializable;

/**
 *
 * FlowProperties are used to define parameters for flows
 *
 * This is just a placeholder class that can be subclassed to specialize
 * properties for HFSC,CBQ etc.
 *
 */
public class FlowProperties implements Serializable {


}
