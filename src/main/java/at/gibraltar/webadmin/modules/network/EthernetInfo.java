/*
 * Holds an interface name with its MAC address, printed as "name-mac".
 */
package at.gibraltar.webadmin.modules.network;

public class EthernetInfo{
    public String name;
    public String macAddress;
    public String toString(){
        return name + "-" + macAddress;
    }
}
