package at.gibraltar.webadmin.modules.network;

/**
 * This struct holds one single domain and the corresponding nameserver IP address.
 */
public class Domain{
    public String name;
    public String nameserverIP;
    
    /**
     * Same "name-ip" form that setDnsValues uses for its duplicate check.
     */
    public String toString(){
        return name + "-" + nameserverIP;           
    }
    
    public Domain(String name, String ip){
        this.name = name;
        this.nameserverIP = ip;
    }
}
