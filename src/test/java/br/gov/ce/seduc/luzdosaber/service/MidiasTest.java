/*
 * Tests MidiaService from the "midiaService" bean, plus UploadService and UploadView, against the
 * database and a temporary folder. Each test starts with the media and version tables truncated.
 * Files are checked at paths made of a type folder and the media id, such as "imagem/1.jpg",
 * "video/1.flv" and "som/1.mp3". Photos go to "foto/aluno/3.jpg".
 */
package br.gov.ce.seduc.luzdosaber.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.gov.ce.seduc.luzdosaber.model.Midia;
import br.gov.ce.seduc.luzdosaber.util.TipoMidia;
import br.gov.ce.seduc.luzdosaber.util.TipoUsuario;
import br.gov.ce.seduc.luzdosaber.util.Util;
import br.gov.ce.seduc.luzdosaber.view.UploadView;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;

public class MidiasTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private JdbcTemplate jdbc = (JdbcTemplate) Util.getBean("jdbcTemplate");
	private MidiaService midiaService = (MidiaService) Util.getBean("midiaService");
	private UploadService upload = new UploadService();
	private String path;

	@Before
	public void limpa() {
		path = pasta.getRoot() + "/";
		System.setProperty("path", path);
		// Ids restart at 1, so listaAsMidiasRelacionadas can name media 1 to 4 directly.
		jdbc.execute("truncate tb_midia, tb_midia_relacionada, tb_versao restart identity");
	}

	private String base64(String conteudo) {
		return Base64.getEncoder().encodeToString(conteudo.getBytes());
	}

	private String le(String arquivo) throws Exception {
		return new String(Files.readAllBytes(new File(path + arquivo).toPath()));
	}

	@Test
	public void listaAsMidiasRelacionadas() {
		jdbc.batchUpdate(new String[] {
				"insert into tb_midia (cd_tipo_midia) values (1), (0), (2), (1)",
				"insert into tb_midia_relacionada (cd_midia_imagem, cd_midia_som, cd_midia_video) values (2, 1, 3)" });

		// For sound 1 the list holds the other two media of its relation row, image 2 then video
		// 3, and leaves out 1 itself. Sound 4 has no relation row, so its list is empty.
		List<Midia> relacionadas = midiaService.listarMidiasRelacionada(1);
		assertEquals(List.of(2L, 3L), relacionadas.stream().map(Midia::getId).toList());
		assertEquals(TipoMidia.VIDEO, relacionadas.get(1).getTipo());
		assertTrue(midiaService.listarMidiasRelacionada(4).isEmpty());
	}

	@Test
	public void consultaAUltimaVersao() {
		// With no versions there is no result. Afterward the row with cd_versao 2 is chosen even
		// though it was inserted first, so the result is not simply the last row added.
		assertNull(midiaService.consultarUltimaVersao());
		jdbc.update("insert into tb_versao (cd_versao, ds_versao) values (2, '1.1'), (1, '1.0')");
		// XStream serializes the returned object so its version field can be checked as XML text.
		assertTrue(new XStream().toXML(midiaService.consultarUltimaVersao()).contains("<versao>1.1</versao>"));
	}

	@Test
	public void salvaAMidia() {
		Midia midia = new Midia();
		midia.setTipo(TipoMidia.SOM);
		// save writes the generated id back into the object, which the query below uses.
		midiaService.save(midia);
		assertEquals(1, jdbc.queryForInt("select count(*) from tb_midia where cd_midia = ? and cd_tipo_midia = 1", midia.getId()));
	}

	@Test
	public void gravaAMidiaEOArquivo() throws Exception {
		// The null flags passed here are read back as false. The final false means the decoded
		// bytes are written unchanged.
		Long id = upload.grava(base64("imagem"), "casa", TipoMidia.IMAGEM, 7, null, null, false);

		Map<String, Object> midia = jdbc.queryForMap("select * from tb_midia where cd_midia = ?", id);
		assertEquals("casa", midia.get("nm_midia"));
		assertEquals(0, midia.get("cd_tipo_midia"));
		assertEquals(7, midia.get("cd_professor_externo"));
		assertEquals(false, midia.get("fl_professor_seduc"));
		assertEquals(false, midia.get("fl_equipe_lds"));
		assertEquals("imagem", le("imagem/" + id + ".jpg"));
	}

	@Test
	public void regravaONomeEOArquivo() throws Exception {
		Long id = upload.grava(base64("imagem"), "casa", TipoMidia.IMAGEM, 7, false, false, false);

		// An empty payload renames the media but keeps the old file. A new payload overwrites the
		// file, and an unknown id returns false.
		assertTrue(upload.reGrava("", id, "bola", TipoMidia.IMAGEM, false));
		assertEquals("bola", jdbc.queryForObject("select nm_midia from tb_midia where cd_midia = ?", String.class, id));
		assertEquals("imagem", le("imagem/" + id + ".jpg"));
		assertTrue(upload.reGrava(base64("outra"), id, "bola", TipoMidia.IMAGEM, false));
		assertEquals("outra", le("imagem/" + id + ".jpg"));
		assertFalse(upload.reGrava("", 999L, "bola", TipoMidia.IMAGEM, false));
	}

	@Test
	public void removeAMidiaEOArquivo() {
		Long id = upload.grava(base64("video"), "casa", TipoMidia.VIDEO, 7, false, false, false);
		upload.removeMidia(id, TipoMidia.VIDEO);
		assertEquals(0, jdbc.queryForInt("select count(*) from tb_midia"));
		// Removal deletes both the row and the file.
		assertFalse(new File(path + "video/" + id + ".flv").exists());
	}

	@Test
	public void atualizaAFoto() throws Exception {
		upload.atualizaFoto(base64("rosto"), 3L, TipoUsuario.ALUNO);
		assertEquals("rosto", le("foto/aluno/3.jpg"));
	}

	@Test
	public void gravaAGravacaoDoMicrofoneComoMp3() throws Exception {
		// 16000 zero bytes are 8000 frames of 16-bit mono at 8000 Hz, one second of silence,
		// matching the frame count of 8000 passed below.
		byte[] silencio = new byte[16000];
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silencio), new AudioFormat(8000, 16, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, wav);

		String id = new UploadView().gravarMicrofone(Base64.getEncoder().encodeToString(wav.toByteArray()), "voz",
				TipoMidia.SOM.ordinal(), 7, false, false);

		byte[] mp3 = Files.readAllBytes(new File(path + "som/" + id + ".mp3").toPath());
		// o cabeçalho de um quadro MPEG, não o "RIFF" do WAV
		assertTrue(mp3[0] == (byte) 0xFF && (mp3[1] & 0xE0) == 0xE0);
		// After the conversion only the MP3 is left in the sound folder, with no intermediate WAV
		// file.
		assertEquals(List.of(id + ".mp3"), List.of(new File(path, "som").list()));
	}
}
