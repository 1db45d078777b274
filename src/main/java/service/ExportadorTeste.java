/*
 * Groups static routines for an MD5 hex digest, building and printing a DOM document, deleting an
 * export folder, and a round trip of a media file through Base64, XStream XML and zip. The main
 * method is empty, so each routine runs only when it is called directly.
 */
package service;

import br.gov.ce.seduc.luzdosaber.model.Arquivo;
import br.gov.ce.seduc.luzdosaber.util.TipoMidia;
import br.gov.ce.seduc.luzdosaber.util.Util;
import br.gov.ce.seduc.luzdosaber.util.Zip;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportadorTeste {

	public static String md5(String senha) {
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Signum 1 makes the 16-byte digest read as a non-negative number, so toString(16) gives
		// hex with no minus sign; getBytes uses the platform default charset.
		BigInteger hash = new BigInteger(1, md.digest(senha.getBytes()));
		String sen = hash.toString(16);

		// toString(16) drops leading zeros, so a digest whose first byte is 0x0a yields 31 digits
		// and gets one '0' prepended to reach 32.
		while (sen.length() < 32) {
			sen = "0" + sen;
		}

		return sen;
	}

	public static void main(String[] args) {
	}

	public static void manipulacaoXml() {
		System.out.println("Creating Balnk Document...");
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document doc = parser.newDocument();

			Element root = doc.createElement("luzdosaber");
			doc.appendChild(root);

			Comment comment = doc.createComment("Dados para exporta\ufffd\ufffdo de aulas do professor.");
			root.appendChild(comment);

			Element child = doc.createElement("table");
			child.setAttribute("name", "tb_aula");
			child.setAttribute("schema", Util.SCHEMA);

			root.appendChild(child);

			mostrarXmlConsole(doc);

		} catch (Exception e) {
			// Any failure only prints its message, and the method still prints the closing lines.
			System.out.println(e.getMessage());
		}
		System.out.println("Done...");
		System.out.println("Exiting...");
	}

	public static void mostrarXmlConsole(Document doc) throws TransformerConfigurationException, TransformerException {
		TransformerFactory tranFactory = TransformerFactory.newInstance();
		Transformer aTransformer = tranFactory.newTransformer();
		Source src = new DOMSource(doc);
		Result dest = new StreamResult(System.out);
		// A transformer created without a stylesheet copies the DOM unchanged to standard output.
		aTransformer.transform(src, dest);
	}

	public static void testeXtream() {
		File f = new File("/lds-import-03-08-2010 11.19.18");

		// Children are deleted first because File.delete does not remove a non-empty directory;
		// only one level is cleared.
		for (File c : f.listFiles()) {
			System.out.println(c);
			c.delete();
		}
		f.delete();
	}

	public static void testeMidiaComoXml() {
		try {
			File f = new File("C:/teste/1.mp3");
			Arquivo a = new Arquivo();
			a.getMidia().setId(1l);
			a.getMidia().setTipo(TipoMidia.SOM);

			FileInputStream in = new FileInputStream(f);
			byte[] comp = new byte[(int) f.length()];
			// Reads one byte at a time into a buffer sized by the file length, with c tracking the
			// next position.
			int i = in.read(), c = 0;
			while (i != -1) {
				comp[c++] = (byte) i;
				i = in.read();
			}
			in.close();

			a.setDado(Base64.encode(comp));

			List<Arquivo> ars = new ArrayList<Arquivo>();
			ars.add(a);

			// The same XStream instance serializes and later deserializes the list, so both sides
			// use one configuration.
			XStream x = new XStream();

			OutputStream o = new FileOutputStream(new File("C:/teste/1.xml"));
			x.toXML(ars, o);
			o.close();

			// Zips the XML, unzips it into another folder and reads that copy back, so the final
			// file is rebuilt from the unzipped data rather than the original XML.
			Zip.zip("C:/teste/um.exp", "C:/teste/1.xml");
			Zip.unZip("C:/teste/um.exp", "C:/teste/des");

			InputStream des = new FileInputStream(new File("C:/teste/des/1.xml"));

			@SuppressWarnings("unchecked")
			List<Arquivo> arDes = (List<Arquivo>) x.fromXML(des);

			byte[] byteDes = Base64.decode(arDes.get(0).getDado());

			FileOutputStream out = new FileOutputStream(new File("C:/teste/des/1.mp3"));
			out.write(byteDes, 0, byteDes.length);
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
