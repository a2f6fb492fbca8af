/*
 * Holds the state shared by every Server: config, thread pool, server lookup, and user=password
 * entries. authenticate checks logins against those entries, which are loaded from the working
 * directory or its vnet subdirectory.
 */
package org.selletor.vnet.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.selletor.vnet.core.Lookup;
import org.selletor.vnet.core.ThreadPool;

public class ENV {

    public final String name = "VNS";
    public Properties config;
    public ThreadPool pool;
    public Lookup serverLookup;
    public Properties passwd = new Properties();
    
    
    public ENV() {
        try(FileInputStream in = new FileInputStream("vnetserver.pwd")) { passwd.load(in); }
        catch(IOException e1) {
            // If both files fail, passwd stays empty and every authenticate call returns false.
            try(FileInputStream in = new FileInputStream("vnet/vnetserver.pwd")) { passwd.load(in); }
            catch(IOException e2) {
                System.out.println("VNS: could not load passwd file.");
            }
        }
    }
    
    
    public boolean authenticate(String user, String pass) {
        if(user==null || pass==null) return false;
        // Strips a numbered suffix, so "bob[2]" is checked against bob's entry; the renamed
        // duplicates from the backbone still authenticate.
        int idx = user.indexOf('[');
        String ruser;
        if(idx<0) ruser = user;
        else ruser = user.substring(0, idx);
        String realpass = passwd.getProperty(ruser);
        // A user missing from the file yields null, which never equals pass.
        if(pass.equals(realpass)) return true;
        else return false;
    }
}
