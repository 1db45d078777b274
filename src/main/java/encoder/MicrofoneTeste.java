/*
 * Reads a WAV file, Base64-encodes its bytes and sends them through UploadView.gravarMicrofone as
 * a sound upload, then prints the id that comes back.
 */
package encoder;

import br.gov.ce.seduc.luzdosaber.util.TipoMidia;
import br.gov.ce.seduc.luzdosaber.view.UploadView;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MicrofoneTeste {

	public static void main(String[] args) throws IOException {

		converteLinux();

	}
	
	public static void converteLinux() throws IOException {
		File ori = new File("C:/mnt/soundboth.wav");
		
		FileInputStream in = new FileInputStream(ori);
		// The buffer is sized from the file length and filled by a single read call before the
		// stream is closed.
		byte[] conteudo = new byte[(int) ori.length()];
		in.read(conteudo, 0, (int) ori.length());
		in.close();
		String dado = Base64.encode(conteudo);
		
		
		UploadView uv = new UploadView();
		// Passes the SOM ordinal as the media type code, professor 1, and false for both flags.
		String id = uv.gravarMicrofone(dado, "teste", TipoMidia.SOM.ordinal(), 1, false, false);
		System.out.println(id);

	}

	public void converteWindows() {
	}

}
