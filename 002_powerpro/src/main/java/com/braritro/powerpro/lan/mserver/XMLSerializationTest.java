/*
 * Console check that a FlowDescriptor with networks and bandwidth maps survives a round trip
 * through java.beans XMLEncoder and XMLDecoder, printing the XML and then the decoded object.
 */
package com.braritro.powerpro.lan.mserver;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class XMLSerializationTest {

    public static void main(String[] argv) {
        FlowDescriptor packet = new FlowDescriptor(0, "test flow", 11, new FlowBandwith("100", "200"), true, true);
        packet.getFlowNetworks().put(new FlowNetwork("192.168.0.0", 24), "192.168.1.1");
        // An empty string value and the Long key 1l exercise how empty strings and boxed keys are
        // encoded.
        packet.getFlowNetworks().put(new FlowNetwork("192.168.2.0", 24), "");
        packet.getServiceFlowBandwith().put(1l, new FlowBandwith("11", "12"));
        packet.getRowFlowBandwith().put("ROWIDENTIFIER", new FlowBandwith("13", "14"));

        byte[] buffer = null;
        try {
            
            {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            try {
                XMLEncoder encoder = new XMLEncoder(bos);
                try {
                    encoder.writeObject(packet);
                } finally {
                    // The encoder must be closed before toByteArray, since XMLEncoder writes its
                    // buffered output and closing tags only on flush or close.
                    encoder.close();
                }
                buffer = bos.toByteArray();
                // XMLEncoder writes UTF-8 by default, which matches the charset used here to print
                // it.
                System.out.println(new String(buffer, "utf-8"));
            } finally {
                bos.close();
            }
            }
            {
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            try {
                XMLDecoder decoder = new XMLDecoder(bis);
                try {
                  FlowDescriptor ppp = (FlowDescriptor) decoder.readObject();
                  System.out.println(ppp);
                } finally {
                    decoder.close();
                }
            } finally {
              bis.close();
            }
          }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
