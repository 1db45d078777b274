/*
 * Maps a tb_aula row: a lesson's position, profile code and two professor codes, one external and
 * one sige.
 */
package br.gov.ce.seduc.luzdosaber.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "tb_aula")
public class Aula {

	@Id
	@Column(name = "cd_aula")
	private Long id;

	@Column(name = "nr_ordem")
	private Integer ordem;

	@Column(name = "cd_perfil")
	private Integer perfil;

	@Column(name = "cd_professor_externo")
	private Integer professorExterno;

	@Column(name = "cd_professor_sige")
	private Integer professorSige;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getOrdem() {
		return ordem;
	}

	public Integer getPerfil() {
		return perfil;
	}

	public void setPerfil(Integer perfil) {
		this.perfil = perfil;
	}

	public Integer getProfessorExterno() {
		return professorExterno;
	}

	public void setProfessorExterno(Integer professorExterno) {
		this.professorExterno = professorExterno;
	}

	/**
	 * professorSige has a setter but no getter, so this class writes it but never reads it back.
	 */
	public void setProfessorSige(Integer professorSige) {
		this.professorSige = professorSige;
	}
}
