/*
 * Persists lessons, their template lessons, activities and media through a Spring JdbcTemplate,
 * using PostgreSQL "returning" clauses so each insert hands back its generated key for the next
 * insert. A lesson row is reachable only through its link in tb_aula_turma, and the private query
 * builder finds a teacher's lessons for one class and profile that way. Removal runs in a fixed
 * order: activities, then template lessons, then the class link together with the lesson.
 * setJdbcTemplate must be called before any other method.
 */
package br.gov.ce.seduc.luzdosaber.dao;

import br.gov.ce.seduc.luzdosaber.model.Aula;
import br.gov.ce.seduc.luzdosaber.model.Midia;
import br.gov.ce.seduc.luzdosaber.util.TipoMidia;

import java.sql.SQLException;

import org.springframework.jdbc.core.JdbcTemplate;

public class ExportadorDao {

	// também usada por UploadDao
	static final String INSERE_MIDIA = "insert into tb_midia (nm_midia, cd_tipo_midia, cd_professor_externo, fl_professor_seduc, "
			+ "fl_equipe_lds) values (?, ?, ?, ?, ?) returning cd_midia";

	private JdbcTemplate jdbcTemplate;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * The id returned by the first insert is the key of the link row, so the two statements must
	 * run in this order; a lesson without its link is not found by the queries built in aulas().
	 */
	public Long insereAula(Aula aula, Integer turma) {
		Long id = jdbcTemplate.queryForObject("insert into tb_aula (nr_ordem, cd_perfil, cd_professor_externo) "
				+ "values (?, ?, ?) returning cd_aula", Long.class, aula.getOrdem(), aula.getPerfil(), aula.getProfessorExterno());
		jdbcTemplate.update("insert into tb_aula_turma (cd_aula, cd_turma_externa) values (?, ?)", id, turma);
		return id;
	}

	public Long insereAulaModelo(Long aula, Integer modelo, String titulo, Integer ordem) {
		return jdbcTemplate.queryForObject("insert into tb_aula_modelo (cd_aula, cd_modelo, ds_titulo, nr_ordem) "
				+ "values (?, ?, ?, ?) returning cd_aula_modelo", Long.class, aula, modelo, titulo, ordem);
	}

	/**
	 * Any of the four media ids may be null when the activity has no media of that kind.
	 */
	public void insereAulaModeloEstrutura(Long aulaModelo, Integer estruturaModelo, String valor, Integer ordem,
			Long som, Long imagem, Long video, Long xml, Integer circuloCultura) {
		jdbcTemplate.update("insert into tb_aula_modelo_estrutura (cd_aula_modelo, cd_estrutura_modelo, ds_valor, nr_ordem, "
				+ "cd_midia_som, cd_midia_imagem, cd_midia_video, cd_midia_xml, cd_circulo_cultura) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				aulaModelo, estruturaModelo, valor, ordem, som, imagem, video, xml, circuloCultura);
	}

	public Long insereMidia(Midia midia) throws SQLException {
		// The type is stored as its enum ordinal and read back with TipoMidia.values()[...], so
		// reordering the TipoMidia constants changes the meaning of every stored code.
		return jdbcTemplate.queryForObject(INSERE_MIDIA, Long.class, midia.getNome(), midia.getTipo().ordinal(),
				midia.getProfessorExterno(), midia.getProfessorSeduc(), midia.getEquipeLDS());
	}

	// uma mídia relacionada que não é da equipe LDS vira uma mídia nova do professor; depois as duas ficam relacionadas
	public void inserirMidiaRelacionada(int midia, Midia relacionada, Integer professor) throws SQLException {
		// A null flag counts as not LDS. The passed object is changed in place and ends up with
		// the new id, which the update below uses.
		if (!Boolean.TRUE.equals(relacionada.getEquipeLDS())) {
			relacionada.setProfessorExterno(professor);
			relacionada.setId(insereMidia(relacionada));
		}
		String coluna = coluna(relacionada.getTipo());
		// The update finds the relation row holding midia in any of the four columns. Zero rows
		// means there is none yet, so one is inserted with both columns: for sound 7 and video 9
		// that is (cd_midia_som, cd_midia_video) = (7, 9).
		if (jdbcTemplate.update("update tb_midia_relacionada set " + coluna + " = ? where ? in "
				+ "(cd_midia_imagem, cd_midia_som, cd_midia_video, cd_midia_xml)", relacionada.getId(), midia) == 0) {
			TipoMidia tipo = TipoMidia.values()[jdbcTemplate.queryForObject(
					"select cd_tipo_midia from tb_midia where cd_midia = ?", Integer.class, midia)];
			jdbcTemplate.update("insert into tb_midia_relacionada (" + coluna(tipo) + ", " + coluna + ") values (?, ?)",
					midia, relacionada.getId());
		}
	}

	private String coluna(TipoMidia tipo) {
		// TipoMidia.VIDEO gives "cd_midia_video", so constant names must match the column
		// suffixes.
		return "cd_midia_" + tipo.name().toLowerCase();
	}

	// as aulas do perfil que o professor tem na turma; seduc escolhe cd_professor_sige, senão cd_professor_externo
	private String aulas(boolean seduc) {
		// The three placeholders come in the order professor, class, profile, and every caller
		// passes its arguments in that order.
		return "select a.cd_aula from tb_aula a join tb_aula_turma t on t.cd_aula = a.cd_aula where a."
				+ (seduc ? "cd_professor_sige" : "cd_professor_externo") + " = ? and t.cd_turma_externa = ? and a.cd_perfil = ?";
	}

	// tira as aulas modelo e as atividades e deixa a aula
	public void limparCirculoDeCultura(Integer professor, boolean seduc, Integer turma, Integer perfil) {
		// This delete's subquery reads tb_aula_model, so it has to run before that table's rows
		// are deleted on the next line.
		jdbcTemplate.update("delete from tb_aula_modelo_estrutura where cd_aula_modelo in "
				+ "(select cd_aula_modelo from tb_aula_modelo where cd_aula in (" + aulas(seduc) + "))", professor, turma, perfil);
		jdbcTemplate.update("delete from tb_aula_modelo where cd_aula in (" + aulas(seduc) + ")", professor, turma, perfil);
	}

	/**
	 * The parameter order differs from limparCirculoDeCultura, where seduc comes second.
	 */
	public void removeAula(Integer professor, Integer turma, boolean seduc, Integer perfil) {
		limparCirculoDeCultura(professor, seduc, turma, perfil);
		// The CTE keeps the lesson ids from the deleted links, because once the links are gone
		// aulas() could no longer find those lessons.
		jdbcTemplate.update("with t as (delete from tb_aula_turma where cd_aula in (" + aulas(seduc) + ") returning cd_aula) "
				+ "delete from tb_aula where cd_aula in (select cd_aula from t)", professor, turma, perfil);
	}
}
