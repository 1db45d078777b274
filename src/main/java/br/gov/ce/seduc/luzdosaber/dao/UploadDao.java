/*
 * Keeps each media item as a tb_midia row plus a file named from the row's id: the "path"
 * property, then the type's folder, the id and the type's extension. setJdbcTemplate must run
 * before any method that touches the database.
 */
package br.gov.ce.seduc.luzdosaber.dao;

import br.gov.ce.seduc.luzdosaber.util.TipoMidia;
import br.gov.ce.seduc.luzdosaber.util.TipoUsuario;
import br.gov.ce.seduc.luzdosaber.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.jdbc.core.JdbcTemplate;

public class UploadDao {

	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public Long gravaMidia(byte[] arquivo, String nome, TipoMidia tipo, Integer professor, Boolean professorSeduc,
			Boolean equipeLDS, boolean converteWav) {
		// The query runs first because the Long it returns names the file. For example, path
		// "/dados/" with SOM and id 42 gives /dados/som/42.mp3.
		Long id = jdbcTemplate.queryForObject(ExportadorDao.INSERE_MIDIA, Long.class, nome, tipo.ordinal(), professor, professorSeduc, equipeLDS);
		grava(arquivo, arquivo(tipo, id), converteWav);
		return id;
	}

	public boolean reGravaMidia(byte[] arquivo, Long id, String nome, TipoMidia tipo, boolean converteWav) {
		// When no row is updated the id is unknown, so it returns false and writes no file; a null
		// arquivo only renames.
		if (jdbcTemplate.update("update tb_midia set nm_midia = ? where cd_midia = ?", nome, id) == 0) {
			return false;
		}
		if (arquivo != null) {
			grava(arquivo, arquivo(tipo, id), converteWav);
		}
		return true;
	}

	public void removeMidia(Long id, TipoMidia tipo) {
		jdbcTemplate.update("delete from tb_midia where cd_midia = ?", id);
		arquivo(tipo, id).delete();
	}

	public static void gravaFoto(byte[] foto, TipoUsuario tipo, Long id) {
		// Photos always end in .jpg and are never converted.
		grava(foto, new File(Util.getValueProperty("path").concat(tipo.getPath()) + id + ".jpg"), false);
	}

	private static File arquivo(TipoMidia tipo, Long id) {
		return new File(Util.getValueProperty("path").concat(tipo.getPath()) + id + tipo.getExtensao());
	}

	// com converteWav os bytes são uma gravação WAV, convertida em MP3 pelo lame
	private static void grava(byte[] bytes, File destino, boolean converteWav) {
		try {
			destino.getParentFile().mkdirs();
			if (!converteWav) {
				Files.write(destino.toPath(), bytes);
				return;
			}
			// The WAV is written to a temporary sibling file that lame turns into the MP3 at
			// destino. That file is deleted once lame exits, before the exit code is checked, and
			// a nonzero code becomes an exception.
			File wav = new File(destino.getPath() + ".wav");
			Files.write(wav.toPath(), bytes);
			Process lame = new ProcessBuilder("lame", "--quiet", wav.getPath(), destino.getPath()).inheritIO().start();
			int saida = lame.waitFor();
			wav.delete();
			if (saida != 0) {
				throw new IOException("lame terminou com " + saida);
			}
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
