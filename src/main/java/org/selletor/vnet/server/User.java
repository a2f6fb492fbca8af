/*
 * Pairs a logged-in user's unique name with its connection; nick stays null under the two-argument
 * constructor.
 */
package org.selletor.vnet.server;

import org.selletor.vnet.core.Connection;

public class User {
    public String name;
    public String nick;
    public Connection conn;
    
    public User(String name, Connection conn) {
        this(name, conn, null);
    }
    
    public User(String name, Connection conn, String nick) {
        this.name=name;
        this.nick=nick;
        this.conn=conn; 
    }
}
