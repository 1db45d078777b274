/*
 * Gives lazy, process-wide access to the Spring context and to settings. Each is built on its
 * first call and kept in a static field; synchronized stops two threads from building either one
 * twice.
 */
package br.gov.ce.seduc.luzdosaber.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Util {

	public static final String SCHEMA = "luzdosaber";

	private static ApplicationContext context;
	private static Properties properties;

	public static synchronized Object getBean(String nome) {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context.getBean(nome);
	}

	// uma propriedade de sistema com o mesmo nome tem precedência sobre luzdosaber.properties
	public static synchronized String getValueProperty(String nome) {
		if (properties == null) {
			properties = new Properties();
			try {
				// The properties file is read once from the classpath root, and later calls reuse
				// the loaded values.
				InputStream in = Util.class.getResourceAsStream("/luzdosaber.properties");
				properties.load(in);
				in.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// A key missing from both the system properties and the file returns null.
		return System.getProperty(nome, properties.getProperty(nome));
	}
}
