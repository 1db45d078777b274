/*
 * Tests ExportadorService against the database from the "jdbcTemplate" bean and media files in a
 * temporary folder. Before each test the tables are truncated and seeded for teacher 10 and class
 * 20, and one file is written for each seeded media. Export tests inspect the entry names of the
 * produced archive. Import tests load an export into teacher 11 and class 21 and check the rows
 * and files that result.
 */
package br.gov.ce.seduc.luzdosaber.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.gov.ce.seduc.luzdosaber.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;

public class ExportadorServiceTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private JdbcTemplate jdbc = (JdbcTemplate) Util.getBean("jdbcTemplate");
	private ExportadorService exportador = new ExportadorService();
	private String path;

	// professor 10, turma 20: aulas 1 e 2 de Ler, aula 3 de Karaokê, aula 4 de Círculos de cultura
	@Before
	public void insereAulas() throws Exception {
		// The trailing slash is needed because the helpers append relative names such as
		// "som/1.mp3" directly.
		path = pasta.getRoot() + "/";
		System.setProperty("path", path);
		// "restart identity" makes the serial ids start at 1. The seeded rows refer to those ids,
		// and assertions depend on them, for example the LDS media keeping id 5. Type codes follow
		// TipoMidia ordinals: 1 for sound, 0 for image, 2 for video.
		jdbc.batchUpdate(new String[] {
				"truncate tb_midia, tb_midia_relacionada, tb_versao, tb_aula, tb_aula_turma, tb_aula_modelo, tb_aula_modelo_estrutura restart identity",
				"insert into tb_versao (ds_versao) values ('1.0')",
				"insert into tb_midia (nm_midia, cd_tipo_midia, cd_professor_externo, fl_equipe_lds) values "
						+ "('som', 1, 10, false), ('imagem', 0, 10, false), ('video', 2, 10, false), ('titulo', 1, 10, false), ('lds', 1, null, true)",
				"insert into tb_midia_relacionada (cd_midia_som, cd_midia_video) values (1, 3)",
				"insert into tb_aula (nr_ordem, cd_perfil, cd_professor_externo) values (1, 1, 10), (2, 1, 10), (1, 5, 10), (1, 4, 10)",
				"insert into tb_aula_turma (cd_aula, cd_turma_externa) values (1, 20), (2, 20), (3, 20), (4, 20)",
				"insert into tb_aula_modelo (cd_aula, cd_modelo, ds_titulo, nr_ordem, cd_midia_som_titulo) values "
						+ "(1, 7, 'casa', 1, 4), (2, 7, 'bola', 1, null), (3, 8, 'canção', 1, null), (3, 8, 'outra', 2, null), (4, 9, 'roda', 1, null)",
				"insert into tb_aula_modelo_estrutura (cd_aula_modelo, cd_estrutura_modelo, ds_valor, nr_ordem, cd_midia_som, cd_midia_imagem) values "
						+ "(1, 1, 'ca', 1, 1, 2), (1, 2, 'sa', 2, 5, null), (2, 1, 'bo', 1, 1, null), (3, 1, 'lá', 1, null, 2), (4, 1, 'si', 1, 5, null), (5, 1, 'dó', 1, 1, null)" });
		// Each file's content is its media's seeded name, so reading a file shows which original
		// it was copied from.
		String[][] arquivos = { { "som/1.mp3", "som" }, { "imagem/2.jpg", "imagem" }, { "video/3.flv", "video" }, { "som/4.mp3", "titulo" }, { "som/5.mp3", "lds" } };
		for (String[] a : arquivos) {
			File f = new File(path + a[0]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), a[1].getBytes());
		}
	}

	private List<String> entradas(String arquivo) throws Exception {
		ZipFile zip = new ZipFile(path + arquivo);
		// Any text from a space, two digits and a hyphen onward is cut from an entry name, and the
		// names are sorted so the comparison ignores archive order.
		List<String> nomes = Collections.list(zip.entries()).stream().map(e -> e.getName().replaceAll(" \\d\\d-.*", "")).sorted().toList();
		zip.close();
		return nomes;
	}

	private String le(String arquivo) throws Exception {
		return new String(Files.readAllBytes(new File(path + arquivo).toPath()));
	}

	@Test
	public void exportaAulasDoProfessor() throws Exception {
		// The arguments are teacher 10, class 20, not seduc, profile 1 and no id filter. The
		// result is a path relative to the temporary root.
		String arquivo = exportador.criaExportador(10, 20, false, 1, null);

		assertTrue(arquivo.startsWith("exportador/Ler_10_20_1_"));
		// The five "arquivo" entries match the five media reachable from the two Ler lessons:
		// sound 1, image 2 and LDS sound 5 from activities, title sound 4, and video 3 through its
		// relation to sound 1.
		assertEquals(List.of("arquivo 1.xml", "arquivo 2.xml", "arquivo 3.xml", "arquivo 4.xml", "arquivo 5.xml", "atividades",
				"aulas", "aulas_modelo", "aulas_turma", "config", "midia-relacao.xml"), entradas(arquivo));
		// After export only the ".lds" archive remains; the same path without that suffix must not
		// exist.
		assertFalse(new File(path + arquivo.replace(".lds", "")).exists());
	}

	@Test
	public void importaEmOutroProfessorETurma() throws Exception {
		// aulas do módulo 1 do Ler entram no módulo 2, cada uma como aula nova
		exportador.importaAulas(new File(path + exportador.criaExportador(10, 20, false, 1, null)), 11, 21, 2, null, null);

		// Two lessons are created for the target teacher, class and profile, one for each exported
		// lesson.
		assertEquals(2, jdbc.queryForInt("select count(*) from tb_aula a join tb_aula_turma t on t.cd_aula = a.cd_aula "
				+ "where a.cd_professor_externo = 11 and a.cd_perfil = 2 and t.cd_turma_externa = 21"));
		Map<String, Object> atividade = jdbc.queryForMap("select e.* from tb_aula_modelo_estrutura e join tb_aula_modelo m on m.cd_aula_modelo = e.cd_aula_modelo "
				+ "join tb_aula a on a.cd_aula = m.cd_aula where a.cd_professor_externo = 11 and e.ds_valor = 'ca'");
		Integer som = (Integer) atividade.get("cd_midia_som");
		// Non-LDS media get a new id; the copied file still holds "som", the content of media 1.
		assertNotEquals(1, som.intValue());
		assertEquals("som", le("som/" + som + ".mp3"));
		assertEquals("imagem", le("imagem/" + atividade.get("cd_midia_imagem") + ".jpg"));
		assertEquals(11, jdbc.queryForInt("select cd_professor_externo from tb_midia where cd_midia = ?", som));
		// a mídia da equipe LDS fica com o seu id
		assertEquals(5, jdbc.queryForInt("select e.cd_midia_som from tb_aula_modelo_estrutura e join tb_aula_modelo m on m.cd_aula_modelo = e.cd_aula_modelo "
				+ "join tb_aula a on a.cd_aula = m.cd_aula where a.cd_professor_externo = 11 and e.ds_valor = 'sa'"));
		// o vídeo relacionado ao som vira uma mídia nova, relacionada ao som novo
		int video = jdbc.queryForInt("select cd_midia_video from fc_consulta_midia_relacionada(?)", som);
		assertNotEquals(3, video);
		assertEquals("video", le("video/" + video + ".flv"));
	}

	@Test
	public void exportaSoAsAulasOuAulasModeloDosIds() throws Exception {
		// Ler: ids de aulas, inteiros (o 1 de "12" não é a aula 1); a aula 2 não tem a imagem nem o som do título da aula 1
		List<String> ler = entradas(exportador.criaExportador(10, 20, false, 1, "2, 12"));
		assertTrue(ler.contains("arquivo 1.xml"));
		// The entry numbers follow the seeded media ids: lesson 2 uses only sound 1, so image 2
		// and title sound 4 stay out. Likewise, template lesson 3 uses image 2 but not LDS sound
		// 5.
		assertFalse(ler.contains("arquivo 2.xml"));
		assertFalse(ler.contains("arquivo 4.xml"));
		// outros perfis: ids de aulas modelo
		List<String> karaoke = entradas(exportador.criaExportador(10, 20, false, 5, "3"));
		assertTrue(karaoke.contains("arquivo 2.xml"));
		assertFalse(karaoke.contains("arquivo 5.xml"));
	}

	@Test
	public void importaCirculoDeCulturaNaAulaQueOProfessorJaTem() throws Exception {
		// The explicit id 50 keeps these rows apart from the ids 1 to 5 produced by seeding.
		jdbc.batchUpdate(new String[] {
				"insert into tb_aula (cd_aula, nr_ordem, cd_perfil, cd_professor_externo) values (50, 1, 4, 11)",
				"insert into tb_aula_turma (cd_aula, cd_turma_externa) values (50, 21)",
				"insert into tb_aula_modelo (cd_aula_modelo, cd_aula, cd_modelo, ds_titulo, nr_ordem) values (50, 50, 9, 'antiga', 1)",
				"insert into tb_aula_modelo_estrutura (cd_aula_modelo, cd_estrutura_modelo, ds_valor, nr_ordem) values (50, 1, 'antiga', 1)" });

		exportador.importaAulas(new File(path + exportador.criaExportador(10, 20, false, 4, null)), 11, 21, 4, null, null);

		// The import reuses lesson 50 instead of creating a second lesson, and the old "antiga"
		// template is replaced by "roda".
		assertEquals(1, jdbc.queryForInt("select count(*) from tb_aula where cd_professor_externo = 11"));
		assertEquals(List.of("roda"), jdbc.queryForList("select ds_titulo from tb_aula_modelo where cd_aula = 50", String.class));
		assertEquals(List.of(63), jdbc.queryForList("select e.cd_circulo_cultura from tb_aula_modelo_estrutura e "
				+ "join tb_aula_modelo m on m.cd_aula_modelo = e.cd_aula_modelo where m.cd_aula = 50", Integer.class));
	}

	@Test
	public void recusaArquivoDeOutroPerfilOuVersaoEExportacaoSemAulas() throws Exception {
		// The archive is exported from profile 5, so importing it into profile 3 is refused.
		File karaoke = new File(path + exportador.criaExportador(10, 20, false, 5, null));
		falha("Este arquivo só pode ser importado no menu \"Karaokê\"", () -> exportador.importaAulas(karaoke, 11, 21, 3, null, null));
		// VERSION is static and shared by all tests in the JVM, so it is restored in finally even
		// when the assertion fails.
		ExportadorService.VERSION = 2.0;
		try {
			falha("Não foi possível importar as aulas. Versão não suportada.", () -> exportador.importaAulas(karaoke, 11, 21, 5, null, null));
		} finally {
			ExportadorService.VERSION = 1.0;
		}
		// Teacher 99 has no lessons, so the export has nothing to write and fails.
		falha("Erro durante a exportação.", () -> exportador.criaExportador(99, 99, false, 1, null));
		// None of the refused imports left a lesson behind for teacher 11.
		assertEquals(0, jdbc.queryForInt("select count(*) from tb_aula where cd_professor_externo = 11"));
	}

	/**
	 * Unlike Runnable, this interface lets the lambdas throw checked exceptions.
	 */
	private interface Chamada {
		void executa() throws Exception;
	}

	private void falha(String mensagem, Chamada chamada) throws Exception {
		try {
			chamada.executa();
			// fail throws an AssertionError, which the RuntimeException catch below does not
			// catch, so a call that does not throw makes the test fail.
			fail(mensagem);
		} catch (RuntimeException e) {
			assertEquals(mensagem, e.getMessage());
		}
	}
}
