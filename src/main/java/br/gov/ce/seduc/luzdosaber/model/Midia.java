/*
 * Maps a tb_midia row and moves the media file to and from export folders. transfere reads the
 * file, wraps it with its Midia in an Arquivo as base64, and serializes that with XStream.
 * transfereNovo decodes an Arquivo's data and writes the bytes under the id with a _rel or _old
 * suffix.
 */
package br.gov.ce.seduc.luzdosaber.model;

import br.gov.ce.seduc.luzdosaber.util.TipoMidia;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "tb_midia")
public class Midia {

	/**
	 * With IDENTITY, the database assigns the id on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "cd_midia")
	private Long id;

	@Column(name = "nm_midia")
	private String nome;

	@Column(name = "cd_tipo_midia")
	private TipoMidia tipo;

	@Column(name = "cd_professor_externo")
	private Integer professorExterno;

	@Column(name = "fl_professor_seduc")
	private Boolean professorSeduc;

	/**
	 * New objects start at false, and a loaded row replaces that value.
	 */
	@Column(name = "fl_equipe_lds")
	private Boolean equipeLDS = false;

	@Transient
	private List<Midia> midiasRelacionadas;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public TipoMidia getTipo() {
		return tipo;
	}

	public void setTipo(TipoMidia tipo) {
		this.tipo = tipo;
	}

	public Integer getProfessorExterno() {
		return professorExterno;
	}

	public void setProfessorExterno(Integer professorExterno) {
		this.professorExterno = professorExterno;
	}

	public Boolean getProfessorSeduc() {
		return professorSeduc;
	}

	public Boolean getEquipeLDS() {
		return equipeLDS;
	}

	public List<Midia> getMidiasRelacionadas() {
		return midiasRelacionadas;
	}

	public void setMidiasRelacionadas(List<Midia> midiasRelacionadas) {
		this.midiasRelacionadas = midiasRelacionadas;
	}

	/**
	 * The copy is shallow: both objects share one midiasRelacionadas list, so a change to that
	 * list shows in both.
	 */
	public Midia cloneMidia() {
		Midia m = new Midia();
		m.id = id;
		m.nome = nome;
		m.tipo = tipo;
		m.professorExterno = professorExterno;
		m.professorSeduc = professorSeduc;
		m.equipeLDS = equipeLDS;
		m.midiasRelacionadas = midiasRelacionadas;
		return m;
	}

	// grava "arquivo <id>.xml" em dir: a mídia e o seu arquivo em base64
	public static void transfere(Midia m, String root, File dir, Versao versao) {
		try {
			// For example, root "/dados/" with SOM and id 7 reads /dados/som/7.mp3 and writes
			// "arquivo 7.xml" in dir.
			File f = new File(root.concat(m.tipo.getPath()) + m.id + m.tipo.getExtensao());
			Arquivo a = new Arquivo();
			a.setMidia(m);
			a.setDado(Base64.encode(Files.readAllBytes(f.toPath())));
			OutputStream out = new FileOutputStream(new File(dir, "arquivo " + m.id + ".xml"));
			new XStream(new DomDriver("UTF-8")).toXML(a, out);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// grava o arquivo em pasta como <id>_rel ou <id>_old: as cópias de onde a importação o tira
	public static void transfereNovo(Arquivo a, File pasta, boolean relacionada) throws IOException {
		Midia m = a.getMidia();
		pasta.mkdirs();
		// For a SOM with id 7, relacionada true gives 7_rel.mp3 and false gives 7_old.mp3; pasta
		// is created first if needed.
		File f = new File(pasta, m.id + (relacionada ? "_rel" : "_old") + m.tipo.getExtensao());
		Files.write(f.toPath(), Base64.decode(a.getDado()));
	}
}
