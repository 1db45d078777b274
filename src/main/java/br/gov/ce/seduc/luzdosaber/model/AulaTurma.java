/*
 * Maps a tb_aula_turma row that links an Aula to an external class code; only the Aula has a
 * getter.
 */
package br.gov.ce.seduc.luzdosaber.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tb_aula_turma")
public class AulaTurma {

	@Id
	@Column(name = "cd_aula_turma")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "cd_aula")
	private Aula aula;

	@Column(name = "cd_turma_externa")
	private Integer turmaExterna;

	public Aula getAula() {
		return aula;
	}
}
