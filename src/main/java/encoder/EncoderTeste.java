/*
 * Prints every JVM system property as key = value by walking the key enumeration and looking up
 * each value, then prints os.name on its own line.
 */
package encoder;

import java.util.Enumeration;
import java.util.Properties;

public class EncoderTeste {
	
	public static void main(String[] args) {
		try {
			Properties p = System.getProperties();
			Enumeration e = p.keys();
			
			while (e.hasMoreElements()) {				
				Object c = e.nextElement();
				System.out.println(c + " = " + p.get(c));	
			}
			
			System.out.println(System.getProperty("os.name"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
