/*
 * Packs files into a zip and unpacks a zip into a folder, keeping no folder structure either way.
 */
package br.gov.ce.seduc.luzdosaber.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {

	// origem é uma pasta (cada arquivo dela vira uma entrada) ou um arquivo só
	public static void zip(String arquivoZip, String origem) throws IOException {
		File o = new File(origem);
		// Only the folder's direct entries are listed, and each zip entry is named by the file
		// name alone.
		File[] arquivos = o.isDirectory() ? o.listFiles() : new File[] { o };
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(arquivoZip));
		for (File f : arquivos) {
			out.putNextEntry(new ZipEntry(f.getName()));
			InputStream in = new FileInputStream(f);
			in.transferTo(out);
			in.close();
			out.closeEntry();
		}
		out.close();
	}

	public static void unZip(String arquivoZip, String pasta) throws IOException {
		// The target folder is created first, and an existing folder is fine.
		new File(pasta).mkdirs();
		ZipInputStream in = new ZipInputStream(new FileInputStream(arquivoZip));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			// Each entry is written under its bare file name with any inner path dropped, so two
			// entries with the same name end up in one file and the later one wins.
			OutputStream out = new FileOutputStream(new File(pasta, new File(e.getName()).getName()));
			in.transferTo(out);
			out.close();
		}
		in.close();
	}
}
