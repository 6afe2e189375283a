/*
 * Constructing the object writes every request header as "name: value" to standard output, between
 * start and end markers. It then prints the host header again on its own line, which shows null
 * when the request has none.
 */
package at.gibraltar.webadmin.base.modules.systemConfig;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Prints the headers of the request to the standard output
 */
public class SystemConfig{


	public SystemConfig(HttpServletRequest request){
		Enumeration enM = request.getHeaderNames();
		
		System.out.println("Header:");
		while(enM.hasMoreElements()){
			String key = (String)enM.nextElement();
			System.out.print(new StringBuffer().append(key).append(": ").toString());
			System.out.println(request.getHeader(key));
		}
		System.out.println("End Header:");
		String s = request.getHeader("host");
		System.out.println(new StringBuffer("********* Host:").append(s).toString());
		
	}

}
