/*
 * Exports one teacher's lessons for a class and profile, and imports such an export into another
 * teacher's records. On export, criaExportador queries the lessons, their models and activities,
 * writes each list as XML with XStream into a timestamped directory, and copies the referenced
 * media beside them. It zips that directory into a ".lds" file, deletes the directory and returns
 * the relative path of the archive. On import, importaAulas unzips the archive, reads the XML
 * files by name prefix and narrows them to any lessons or models passed in. It copies media files,
 * checks the stored version and profile, and then gravaAulas inserts everything with new ids. The
 * field ultimaVersao is set during export and read by every media transfer, and the configured
 * xStream is used only for reading.
 */
package br.gov.ce.seduc.luzdosaber.service;

import br.gov.ce.seduc.luzdosaber.dao.ExportadorDao;
import br.gov.ce.seduc.luzdosaber.model.Arquivo;
import br.gov.ce.seduc.luzdosaber.model.Atividade;
import br.gov.ce.seduc.luzdosaber.model.Aula;
import br.gov.ce.seduc.luzdosaber.model.AulaModelo;
import br.gov.ce.seduc.luzdosaber.model.AulaTurma;
import br.gov.ce.seduc.luzdosaber.model.Config;
import br.gov.ce.seduc.luzdosaber.model.Midia;
import br.gov.ce.seduc.luzdosaber.model.MidiaRelacao;
import br.gov.ce.seduc.luzdosaber.model.Perfil;
import br.gov.ce.seduc.luzdosaber.model.Versao;
import br.gov.ce.seduc.luzdosaber.util.Util;
import br.gov.ce.seduc.luzdosaber.util.Zip;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ExportadorService {

	/**
	 * Passed as the last argument of dao.insereAulaModeloEstrutura only when the import profile is
	 * 4; other profiles pass null there.
	 */
	private static final Integer CIRCULO_CULTURA = 63;
	private MidiaService midiaService;
	private HibernateTemplate manager;
	public ExportadorDao dao;
	/**
	 * Reader used only by importFileXml. The constructor limits it to types in the model package,
	 * so XML naming any other class fails to deserialize. Writing uses a fresh XStream per call
	 * instead.
	 */
	private XStream xStream = new XStream(new DomDriver("UTF-8"));
	/**
	 * Set by criaExportador only when the media service returns a version, so otherwise it keeps
	 * whatever an earlier call left, null at first. It is handed to every Midia.transfere call,
	 * and image transfer is skipped while it is null.
	 */
	private Versao ultimaVersao;
	
	/**
	 * Written into the Config of every export and compared with Double.equals on import, so an
	 * archive carrying any other value is rejected.
	 */
	public static Double VERSION = 1.0;	
	
	/**
	 * The collaborators come from Util.getBean by bean name rather than through injection, so
	 * those beans must exist before this service is built.
	 */
	public ExportadorService(){
		this.manager = (HibernateTemplate) Util.getBean("entityManager");
		this.dao = (ExportadorDao) Util.getBean("exportadorDao");
		this.midiaService = (MidiaService) Util.getBean("midiaService");
		// Default security must be set first; the wildcard then re-allows only the model classes
		// that the archives contain.
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypesByWildcard(new String[] {"br.gov.ce.seduc.luzdosaber.model.*"});
	}
	
	public MidiaService getMidiaService() {
		return midiaService;
	}
	
	public void setMidiaService(MidiaService midiaService) {
		this.midiaService = midiaService;
	}
	
	/**
	 * Linear search that compares with equals, so boxed Integers match by value and not by
	 * identity.
	 */
	private boolean contains(Integer[] ids, Integer num){
		for (Integer i : ids) {
			if(i.equals(num)){
				return true;
			}
		}
		return false; 
	}
	
	@SuppressWarnings({ "unchecked", "null" })
	public String criaExportador(Integer professor, Integer turma, boolean seduc, Integer perfil, String ids){		
		try {
			if (midiaService.consultarUltimaVersao() != null){
				ultimaVersao = midiaService.consultarUltimaVersao();
			}
			
			// Timestamp shared by the directory name and most XML file names: day-month-year, then
			// an unpadded hour, minutes and seconds, with dots because colons cannot appear in
			// file names on some systems.
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_H.mm.ss");
			String fileDate = df.format(new Date());			
			String root = Util.getValueProperty("path");	
			
			Perfil perfilTest = Perfil.getByValue(perfil);
			String name_arquivo = perfilTest.getName();
			
			// local is relative to the "path" property and is what the method returns; destino is
			// the absolute directory where the files are built.
			String local = Util.getValueProperty("path_exportador").concat(
					name_arquivo+"_"+ professor+"_"+turma+"_"+perfil+"_"+fileDate);
			
			String destino = root.concat(local);			

			List<MidiaRelacao> midiasRelacoes = new ArrayList<MidiaRelacao>();
			
			// Every lesson link of this teacher, class and profile, sorted by lesson order. One
			// lesson may appear in several links, so the loops below deduplicate it.
			List<AulaTurma> aulasTurmas = manager.find("from AulaTurma where aula.perfil = " + perfil + 
					" and turmaExterna = " + turma + " and aula.professorExterno = " + professor + " order by aula.ordem");
			
			List<Aula> aulas = new ArrayList<Aula>();

			String idsAulas = "";
			// Two modes. For a non-LER profile with ids, the ids are lesson-model ids (see the
			// query at 140), so every lesson is kept and idsAulas gets a single space only to pass
			// the emptiness check. Otherwise ids, if given, filter lessons by lesson id, and
			// idsAulas collects the kept ids.
			if (perfilTest != Perfil.LER && ids != null && !ids.isEmpty() ){
				for (AulaTurma at : aulasTurmas) {
					if(!aulas.contains(at.getAula())) {
						aulas.add(at.getAula());
					}
				}
				idsAulas = " ";
			}else{
				for (AulaTurma at : aulasTurmas) {
					if(!aulas.contains(at.getAula()) && ids != null && !ids.isEmpty()) {
						// Whitespace is removed before splitting. For example, ids "3, 7" becomes
						// ["3","7"], so a lesson with id 7 is kept and idsAulas grows to "3, 7, ".
						if(Arrays.asList(ids.replaceAll("\\s", "").split(",")).contains(at.getAula().getId().toString())){
							aulas.add(at.getAula());
							idsAulas += at.getAula().getId()+", ";
						}
					}else if(!aulas.contains(at.getAula())) {
						aulas.add(at.getAula());
						idsAulas += at.getAula().getId()+", ";
					}
				}
			}
			// Reached when no lesson was kept. The outer catch at 225 replaces this message with
			// the generic export error.
			if(idsAulas == null || idsAulas.isEmpty())
			{
				throw new RuntimeException( "Não trouxe nada, não há aulas para:\n\n" +
						"Professor: "+professor + "\n" +
						"Turma: " + turma + "\n" +
						"Perfil: " + perfil);
			}
			List<AulaModelo> aulasModelo = null; 
			List<Atividade> atividades = null;
			if (perfilTest != Perfil.LER && ids != null && !ids.isEmpty()) {
				// ids entra direto na consulta: aceita apenas números separados por vírgula
				if (!ids.matches("[0-9,\\s]+")) {
					throw new IllegalArgumentException("ids");
				}
				aulasModelo =  manager.find("from AulaModelo where id in ("+ids+") order by ordem");
	 			atividades =  manager.find("from Atividade where aulaModelo.id in ("+
	 					ids+") order by ordem");
			} else {
				// Cuts from the last comma, so "3, 7, " becomes "3, 7", which is a valid list for
				// the in clause.
				idsAulas = idsAulas.substring(0, idsAulas.lastIndexOf(","));
				aulasModelo = manager.find("from AulaModelo where aula.id in ("+
						idsAulas+") order by ordem");
	 			atividades = manager.find("from Atividade where aulaModelo.aula.id in ("+
	 					idsAulas+") order by ordem");
			} 
 			
			File dir = new File(destino);
			dir.mkdirs();
						
			// Import finds these files by prefix. "aulas " keeps its trailing space so it is not
			// confused with "aulas_turma" and "aulas_modelo". The relation file has no timestamp.
			String fileConfig = "config " + fileDate + ".xml";
			String fileAulas = "aulas "+ fileDate + ".xml";
			String fileAulasTurma = "aulas_turma "+ fileDate + ".xml";
			String fileModelos = "aulas_modelo " + fileDate + ".xml";
			String fileAtividades = "atividades "+ fileDate + ".xml";
			String fileMidiaRelacao = "midia-relacao" + ".xml";
			
			// Written as a one-element list because the importer loops over a List<Config>.
			List<Config> config = new ArrayList<Config>();
			Config configuracao = new Config();
			configuracao.setSchema(Util.SCHEMA);
			configuracao.setVersao(VERSION);
			configuracao.setPerfilAulas(perfil);
			config.add(configuracao);
			
			// Each exportFileXml call flushes and closes its stream, so no stream is left open
			// here.
			exportFileXml(config, new FileOutputStream(new File(dir, fileConfig)));
			exportFileXml(aulas, new FileOutputStream(new File(dir, fileAulas)));
			exportFileXml(aulasTurmas, new FileOutputStream(new File(dir, fileAulasTurma)));
			exportFileXml(aulasModelo, new FileOutputStream(new File(dir, fileModelos)));
			exportFileXml(atividades, new FileOutputStream(new File(dir, fileAtividades))); 
			
			// Each attached medium of an activity is copied first, then its related media. The
			// relation is recorded once per media id, checked by containsMidia, even when several
			// activities share the medium.
			for (Atividade a : atividades) {
				if(a.getSom() != null){			
					Midia.transfere(a.getSom(), root, dir, ultimaVersao);
					
					MidiaRelacao relacao = transferirMidiasRelacionadas(a, a.getSom(), root, dir);
					if(relacao != null && !containsMidia(midiasRelacoes, relacao)){
						midiasRelacoes.add(relacao);
					} 
					
				}
				if(a.getImagem() != null  && ultimaVersao != null){					
					Midia.transfere(a.getImagem(), root, dir, ultimaVersao);
					MidiaRelacao relacao = transferirMidiasRelacionadas(a, a.getImagem(), root, dir);
					if(relacao != null && !containsMidia(midiasRelacoes, relacao)){
						midiasRelacoes.add(relacao);
					} 
				}
				if(a.getVideo() != null){					
					Midia.transfere(a.getVideo(), root, dir, ultimaVersao);
					MidiaRelacao relacao = transferirMidiasRelacionadas(a, a.getVideo(), root, dir);
					if(relacao != null && !containsMidia(midiasRelacoes, relacao)){
						midiasRelacoes.add(relacao);
					} 
				}
				if(a.getXml() != null){					
					Midia.transfere(a.getXml(), root, dir, ultimaVersao); 
					MidiaRelacao relacao = transferirMidiasRelacionadas(a, a.getXml(), root, dir);
					if(relacao != null && !containsMidia(midiasRelacoes, relacao)){
						midiasRelacoes.add(relacao);
					} 
				}
			}
			
			// Written only after the loop because the relations are gathered while the activity
			// media are transferred.
			exportFileXml(midiasRelacoes, new FileOutputStream(new File(dir, fileMidiaRelacao)));
				
			// Title and subtitle sounds are copied without looking up their related media.
			for (AulaModelo a : aulasModelo) {
				if(a.getSomTitulo() != null){
					Midia.transfere(a.getSomTitulo(), root, dir, ultimaVersao);
				}
				if(a.getSomSubtitulo() != null){
					Midia.transfere(a.getSomSubtitulo(), root, dir, ultimaVersao);
				}
			}	
			
			// The archive sits beside the working directory with ".lds" appended, and the
			// directory is deleted only after zipping.
			Zip.zip(destino.concat(".lds"), destino);
			removeArquivos(dir);
			
			return local.concat(".lds");			
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Não foi possível exportar as aulas.");
		}catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Erro durante a exportação.");
		}
	}

	/**
	 * Copies the media related to midia unless one is already attached to the activity in any of
	 * its four slots. Those are reloaded through manager.get before transfer. For example, with
	 * image 10 and sound 20 where 20 relates to [10, 30], only 30 is copied here. The returned
	 * relation lists every related medium, and null is returned when there are none.
	 */
	public MidiaRelacao transferirMidiasRelacionadas(Atividade atividade, Midia midia, String root, File dir) {
		List<Midia> midiasRelacionadas = midiaService.listarMidiasRelacionada(midia.getId().intValue());		
		MidiaRelacao midiaRelacao = new MidiaRelacao();
		midiaRelacao.setMidiaId(midia.getId());
		midiaRelacao.setMidiasRelacionadas(midiasRelacionadas);
		
		for (Midia m : midiasRelacionadas) {
			boolean contida = false;
					
			// When the activity has no medium in a slot, the comparison is with null, which equals
			// never matches.
			if(m.getId().equals(atividade.getImagem()!= null ? atividade.getImagem().getId() : null)){
				contida = true;
			}			
			if(m.getId().equals(atividade.getSom() != null ? atividade.getSom().getId() : null)){
				contida = true;
			}
			if(m.getId().equals(atividade.getVideo()!= null ? atividade.getVideo().getId() : null)){
				contida = true;
			}			
			if(m.getId().equals(atividade.getXml() != null ? atividade.getXml().getId() : null)){
				contida = true;
			}
			if(!contida){
				m = manager.get(Midia.class, m.getId());
				Midia.transfere(m, root, dir, ultimaVersao);
			}
		}
		return midiasRelacionadas != null  && !midiasRelacionadas.isEmpty() ? midiaRelacao : null;
	}
	
	/**
	 * Builds the same relation as transferirMidiasRelacionadas but copies no files.
	 */
	public MidiaRelacao gerarRelacao(Long midiaId, List<Midia> midiasRelacionadas){
		MidiaRelacao midiaRelacao = new MidiaRelacao();
		midiaRelacao.setMidiaId(midiaId);
		midiaRelacao.setMidiasRelacionadas(midiasRelacionadas);
		return midiaRelacao;
	}
	
	/**
	 * Matches relations by midiaId only; their related lists are not compared.
	 */
	public boolean containsMidia(List<MidiaRelacao> midias, MidiaRelacao midia){
		for (MidiaRelacao m : midias) {
			if(m.getMidiaId().equals(midia.getMidiaId())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Deletes depth-first, because File.delete fails on a directory that still has entries.
	 */
	public void removeArquivos(File file) {				
		for (File c : file.listFiles()) {
            if (c.isDirectory())
                removeArquivos(c);
            c.delete();
        }
        file.delete();
    }  
	
	/**
	 * For arguments whose static type is a List, Java picks this overload at compile time. Both
	 * overloads write with a fresh, unconfigured XStream and close the stream they are given.
	 */
	public void exportFileXml (List lista, OutputStream out) throws IOException {		
		XStream x = new XStream(new DomDriver("UTF-8"));
		x.toXML(lista, out);
		out.flush();
		out.close();		
	}

	
	public void exportFileXml (Object src, OutputStream out) throws IOException {		
		XStream x = new XStream(new DomDriver("UTF-8"));
		x.toXML(src, out);
		out.flush();
		out.close();		
	}
	
	/**
	 * Merges the related lists of every relation whose midiaId equals the medium's id. It returns
	 * an empty list when none match.
	 */
	public List<Midia> getMidiaRelacionadas(Midia midia, List<MidiaRelacao> midiaRelacao){
		List<Midia> midiasRelacionadas = new ArrayList<Midia>();
		for (MidiaRelacao m : midiaRelacao) {
			if(midia.getId().equals(m.getMidiaId())){
				midiasRelacionadas.addAll(m.getMidiasRelacionadas());
			}
		}
		return midiasRelacionadas;
	}
	
	/**
	 * Matches media by id, so a medium deserialized from another file still matches its selected
	 * copy.
	 */
	public boolean containsMidiaSelecionada(List<Midia> midias, Midia midia){
		for (Midia m : midias) {
			if(m.getId().equals(midia.getId())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs inside one transaction that rolls back on any exception, so a failed profile check or
	 * insert undoes the database writes. Files already copied to disk stay.
	 */
	@SuppressWarnings({ "unchecked", "null" })
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = {RuntimeException.class, Exception.class})
	public void importaAulas(File exportFile, Integer professor, Integer turma, 
			Integer perfil, List<AulaModelo> aulasModelo, List<Aula> aulas)  throws Exception {
			// Unzips next to the archive into a directory named like it without its extension, so
			// "/data/x.lds" goes into "/data/x".
			String dir = exportFile.getAbsolutePath().substring(0, 
					exportFile.getAbsolutePath().lastIndexOf("."));
			
			System.out.println("Descompactando em "+dir);
			Zip.unZip(exportFile.getAbsolutePath(), dir);
			File des = new File(dir);
			List<AulaTurma> aulasTurma = null;
			List<Atividade> atividades = null;
			List<Config> config = null;
			List<MidiaRelacao> midiaRelacao = null;
			List<Midia> midiasSelecionadas = null;
			List<Atividade> atividadeSelecionadas = new ArrayList<Atividade>();
			
			// With chosen lessons, only the models of those lessons and the class links pointing
			// to them are kept. The first "aulas_modelo" file found is the only one read.
			if (aulas != null && !aulas.isEmpty()) {
				for (File c : des.listFiles()) {
					if(c.getName().startsWith("aulas_modelo")){
						List<AulaModelo> modelos = (List<AulaModelo>) importFileXml(new FileInputStream(c));
						for (Aula a : aulas) {
							for (AulaModelo m : modelos) {
								if(a.getId().equals(m.getAula().getId())){
									if(aulasModelo == null){
										aulasModelo = new ArrayList<AulaModelo>();
									}
									aulasModelo.add(m);
								}
							}
						}
						break;
					}
				}
				
				
				for (File c : des.listFiles()) {
					aulasTurma = new ArrayList<AulaTurma>();
					if(c.getName().startsWith("aulas_turma")){
						List<AulaTurma> aulaTurmasList =  (List<AulaTurma>) importFileXml(new FileInputStream(c));
						for (Aula a : aulas) {
							for (AulaTurma at : aulaTurmasList) {
								if(at.getAula().getId().equals(a.getId()))
								aulasTurma.add(at);
							}
						}
					}
				}
				
			}
			
			// With chosen or filtered models, only the activities whose model id is among them are
			// kept, and atividades then refers to that smaller list.
			if (aulasModelo != null && !aulasModelo.isEmpty()) {
				for (File c : des.listFiles()) {
					if(c.getName().startsWith("atividades")){
						atividades = (List<Atividade>) importFileXml(new FileInputStream(c));
						break;
					}
				}
				
				for (Atividade a : atividades) {
					for (AulaModelo aulaModelo : aulasModelo) {
						if(a.getAulaModelo().getId().equals(aulaModelo.getId())) {
							atividadeSelecionadas.add(a);
							break;
						}
					}					
				}				
				
				atividades = atividadeSelecionadas;
			}
			System.out.println("Lendo xmls...");
			for (File c : des.listFiles()) {
				if(c.isFile() && c.getName().endsWith(".xml") && c.getName().startsWith("midia-relacao")){
					midiaRelacao =  (List<MidiaRelacao>) importFileXml(new FileInputStream(c));					
				}				
			}
			
			// Builds the set of media to restore: every medium of the kept activities plus the
			// media related to them. It stays null when no activity was selected, which lets every
			// archived medium through below.
			if(atividadeSelecionadas != null && !atividadeSelecionadas.isEmpty()){
				midiasSelecionadas = new ArrayList<Midia>();
				for (Atividade a : atividades) {
					if(a.getSom() != null){
						midiasSelecionadas.add(a.getSom());
						midiasSelecionadas.addAll(getMidiaRelacionadas(a.getSom(), midiaRelacao));
					}
					if(a.getVideo() != null){
						midiasSelecionadas.add(a.getVideo());
						midiasSelecionadas.addAll(getMidiaRelacionadas(a.getVideo(), midiaRelacao));
					}
					if(a.getXml() != null){
						midiasSelecionadas.add(a.getXml());
						midiasSelecionadas.addAll(getMidiaRelacionadas(a.getXml(), midiaRelacao));
					}
					if(a.getImagem() != null){
						midiasSelecionadas.add(a.getImagem());
						midiasSelecionadas.addAll(getMidiaRelacionadas(a.getImagem(), midiaRelacao));
					}
				}
			}
			
			
			// Main pass over the XML files. Config is always read, and a list is read from its
			// file only if the filtering above left it null or empty. For example, with no chosen
			// lessons, all lessons, models, activities and class links are taken whole.
			for (File c : des.listFiles()) {
				if(c.isFile() && c.getName().endsWith(".xml")){
					if(c.getName().startsWith("config")){
						config = (List<Config>) 
								importFileXml(new FileInputStream(c));
					}
					else
					if(c.getName().startsWith("aulas_modelo") && (aulasModelo == null || aulasModelo.isEmpty())){
						aulasModelo = (List<AulaModelo>) 
								importFileXml(new FileInputStream(c));
					}else if(c.getName().startsWith("atividades") && (atividades == null || atividades.isEmpty())){
						atividades = (List<Atividade>) 
								importFileXml(new FileInputStream(c));
					}else if(c.getName().startsWith("aulas_turma ") && (aulasTurma == null || aulasTurma.isEmpty())){
						aulasTurma = (List<AulaTurma>) 
								importFileXml(new FileInputStream(c));
					}else if(c.getName().startsWith("aulas ") && (aulas == null || aulas.isEmpty())){
						aulas = (List<Aula>) 
								importFileXml(new FileInputStream(c));
					}else if(c.getName().startsWith("arquivo ")){
						Arquivo a = (Arquivo) importFileXml(new FileInputStream(c));
						if(midiasSelecionadas == null || 
								midiasSelecionadas.isEmpty() || containsMidiaSelecionada(midiasSelecionadas, a.getMidia())){
							
							if (midiaRelacao != null  && !midiaRelacao.isEmpty()) {
								boolean relacionada = isMidiaRelacionada(midiaRelacao, a);
								if(relacionada){
									Midia.transfereNovo(a,
											new File(Util.getValueProperty("path"). 
											concat(a.getMidia().getTipo().getPath())), true);									
								}											
							}
							Midia.transfereNovo(a,
									new File(Util.getValueProperty("path"). 
									concat(a.getMidia().getTipo().getPath())), false);
						}
						
					}
					
				}
			}			
			
			System.out.println("Validando o arquivo para importar");
			// Every config entry must carry exactly VERSION and, unless the profiles match, a
			// compatible profile.
			for (Config con : config) {
				System.out.println("versao: "+con.getVersao()+", versao_sys: "+ VERSION);
				if(!con.getVersao().equals(VERSION) ){
					throw new RuntimeException("Não foi possível importar as aulas. Versão não suportada.");
				}
				System.out.println("perfil: "+con.getPerfilAulas() +", perfil_sys: "+ perfil);
				if(!con.getPerfilAulas().equals(perfil)){
					
					
					// The message is chosen by the archive's profile; the throw below depends on
					// the target profile. Profiles 1 and 2 accept each other, so an archive of
					// profile 2 imports into profile 1. Target 3 with archive 4 throws the
					// "Círculos de cultura" message, and a target outside 1 to 5 throws nothing.
					String msg = "";
					if(con.getPerfilAulas().equals(1) || con.getPerfilAulas().equals(2)){
						msg = "Este arquivo só pode ser importado no menu \"Ler\" na aba \"Módulo 1\" ou \"Módulo 2\"";
					}
					else if(con.getPerfilAulas().equals(3)){
						msg = "Este arquivo só pode ser importado no menu \"Começar\" na aba \"Aprendendo a usar o computador\"";
					}
					else if(con.getPerfilAulas().equals(4)){ 
						msg = "Este arquivo só pode ser importado no menu \"Começar\" na aba \"Círculos de cultura\"";
					}
					else if(con.getPerfilAulas().equals(5)){						
						msg = "Este arquivo só pode ser importado no menu \"Karaokê\"";
					} 
					
					if(perfil.equals(1) && !con.getPerfilAulas().equals(1) && !con.getPerfilAulas().equals(2)){
						throw new RuntimeException(msg);
					}else if(perfil.equals(2) && !con.getPerfilAulas().equals(1) && !con.getPerfilAulas().equals(2)){
						throw new RuntimeException(msg);
					}else if(perfil.equals(3)){
						throw new RuntimeException(msg);
					}else if(perfil.equals(4)){ 
						throw new RuntimeException(msg);
					}else if(perfil.equals(5)){						
						throw new RuntimeException(msg);
					}						
				}
			}
				System.out.println("Restaurando banco...");
				System.out.println("Restaurou...");
				System.out.println("Gravando dados no banco...");
				// Reached only after all checks pass, so nothing is inserted for a rejected
				// archive.
				gravaAulas(aulas,aulasTurma, aulasModelo, atividades, professor, turma, perfil, midiaRelacao);
				System.out.println("Saindo do método de gravação...");
	}
	
	/**
	 * True when the file's medium appears in the related list of any relation, whichever medium
	 * that relation belongs to.
	 */
	public boolean isMidiaRelacionada(List<MidiaRelacao> midiaRelacaos, Arquivo arquivo){
		for (MidiaRelacao relacao : midiaRelacaos) {
			for (Midia m : relacao.getMidiasRelacionadas()) {
				if(arquivo.getMidia().getId().equals(m.getId())){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Decodes as UTF-8 and closes the stream itself, so callers pass a new FileInputStream and
	 * keep no reference to it.
	 */
	public Object importFileXml(InputStream in) throws IOException {		
		Object o = xStream.fromXML(new InputStreamReader(in, "UTF-8"));
		in.close();
		return o;
	}
	
	/**
	 * Inserts lessons, models, activities and media with new ids, and maps each exported id to its
	 * new one. For profile 4, dao.limparCirculoDeCultura is called first, before anything is
	 * inserted.
	 */
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = {RuntimeException.class, Exception.class})
	private void gravaAulas(List<Aula> aulas, List<AulaTurma> aulasTurma, List<AulaModelo> aulasModelo,
			List<Atividade> atividades, Integer professor, Integer turma, Integer perfil, List<MidiaRelacao> midiaRelacaoList) throws Exception {
	
		if (perfil.intValue() == 4) {
			dao.limparCirculoDeCultura(professor, false, turma, perfil);
		}
		
		// Maps exported media id to the saved Midia, so a medium used many times is inserted once
		// and later uses reuse its new id.
		Map<Long, Midia> idMidias = new HashMap<Long, Midia>();	
			
		// Must run before any gravaMidia call, because gravaMidia overwrites the id of the object
		// it receives.
		rearranjarAtividades(atividades);
		for (Aula a: aulas) {
			
			// The exported id is kept because models still point to the lesson by that id after
			// the lesson gets its new one.
			Long aulaAntiga = a.getId();
			a.setId(null);
			a.setProfessorSige(null);
			
			a.setProfessorExterno(professor);
			a.setPerfil(perfil);
			// LER always inserts a new lesson. Other profiles reuse the lesson of the first
			// existing link for this teacher, class and profile, and insert only when none exists.
			if(Perfil.getByValue(perfil) == Perfil.LER){
				a.setId(dao.insereAula(a, turma));
			}else{
				List<AulaTurma> aulasTurmasList = manager.find("from AulaTurma where aula.perfil = " + perfil + 
						" and turmaExterna = " + turma + " and aula.professorExterno = " + professor + " order by aula.ordem");
				if(aulasTurmasList.isEmpty()){
					a.setId(dao.insereAula(a, turma));
				}else{					
					a.setId(aulasTurmasList.get(0).getAula().getId());
				}
			}
			
			
			for(AulaModelo am : aulasModelo) {
				// Captured before insertion replaces am's id, since activities still hold the
				// exported model id.
				Long aulaModeloAntiga = am.getId();
				if(aulaAntiga.longValue() == am.getAula().getId().longValue()) {	
					  
					gravaMidia(am.getSomTitulo(), idMidias, professor); 
					gravaMidia(am.getSomSubtitulo(), idMidias, professor);					
					am.setId(dao.insereAulaModelo(
							a.getId(), 
							am.getModelo(), 
							am.getTitulo(), 
							am.getOrdem()));
										
					// Each activity of this model is repointed to the saved model and given its
					// related media lists. Its media are saved so the four ids below are the new
					// ones, or null for empty slots.
					for (Atividade estr : atividades) {
						if(estr.getAulaModelo().getId().equals(aulaModeloAntiga)){
							
							estr.setAulaModelo(am); 
							
							for (MidiaRelacao midiaRelacao : midiaRelacaoList) {
								assossiarMidiasRelacionadas(estr, midiaRelacao);
							}
							
							gravaMidia(estr.getImagem(), idMidias, professor);
							gravaMidia(estr.getSom(), idMidias, professor);
							gravaMidia(estr.getVideo(), idMidias, professor);
							gravaMidia(estr.getXml(), idMidias, professor);
							
							Long idImagem = null;
							Long idSom = null;
							Long idVideo = null;
							Long idXml = null;
							
							if (estr.getImagem() != null && (estr.getImagem().getId() != null)){
								idImagem = estr.getImagem().getId();
							}

							if (estr.getSom() != null && (estr.getSom().getId() != null)){
								idSom = estr.getSom().getId();
							}

							if (estr.getVideo() != null && (estr.getVideo().getId() != null)){
								idVideo = estr.getVideo().getId();
							}

							if (estr.getXml() != null && (estr.getXml().getId() != null)){
								idXml = estr.getXml().getId();
							}							
							
							// Profile 4 structures carry CIRCULO_CULTURA; other profiles pass
							// null.
							if (perfil.equals(4)) {
								dao.insereAulaModeloEstrutura(
										am.getId(), 
										estr.getEstruturaModelo(), 
										estr.getValor(),
										estr.getOrdem(),
										idSom,
										idImagem,
										idVideo,
										idXml, 
										CIRCULO_CULTURA);
							} else {
								dao.insereAulaModeloEstrutura(
										am.getId(), 
										estr.getEstruturaModelo(), 
										estr.getValor(),
										estr.getOrdem(),
										idSom,
										idImagem,
										idVideo,
										idXml, 
										null);
							}
						}
					}
				
				}
			}					
		}
	}
	
	/**
	 * Compares every later activity with every earlier one slot by slot. A later activity holding
	 * a medium equal to an earlier one's gets its own copy from cloneMidia, so a change gravaMidia
	 * makes to one object does not reach the other.
	 */
	public void rearranjarAtividades(List<Atividade> atividades){
		for (int i = 0; i < atividades.size(); i++) {
			Atividade a = atividades.get(i);
			for (int j = i+1; j < atividades.size(); j++) {
				Atividade atividade = atividades.get(j);
				if (atividade.getImagem() != null && atividade.getImagem().equals(a.getImagem()) ) {
					atividade.setImagem(atividade.getImagem().cloneMidia());
				}					
				if (atividade.getSom() != null && atividade.getSom().equals(a.getSom()) ) {
					atividade.setSom(atividade.getSom().cloneMidia());
				}					
				if (atividade.getVideo() != null && atividade.getVideo().equals(a.getVideo()) ) {
					atividade.setVideo(atividade.getVideo().cloneMidia());
				}					
				if (atividade.getXml() != null && atividade.getXml().equals(a.getXml()) ) {
					atividade.setXml(atividade.getXml().cloneMidia());
				}			
			}
		}
	}
	
	/**
	 * Only the first matching slot is updated, checked in the order image, sound, video, xml.
	 */
	public void assossiarMidiasRelacionadas (Atividade atividade, MidiaRelacao midiaRelacao){
		if(atividade.getImagem() != null && atividade.getImagem().getId().equals(midiaRelacao.getMidiaId())){
			atividade.getImagem().setMidiasRelacionadas(midiaRelacao.getMidiasRelacionadas());
		}else if(atividade.getSom() != null && atividade.getSom().getId().equals(midiaRelacao.getMidiaId())){
			atividade.getSom().setMidiasRelacionadas(midiaRelacao.getMidiasRelacionadas());
		}else if(atividade.getVideo() != null && atividade.getVideo().getId().equals(midiaRelacao.getMidiaId())){
			atividade.getVideo().setMidiasRelacionadas(midiaRelacao.getMidiasRelacionadas());
		}else if(atividade.getXml() != null && atividade.getXml().getId().equals(midiaRelacao.getMidiaId())){
			atividade.getXml().setMidiasRelacionadas(midiaRelacao.getMidiasRelacionadas());
		}
	}
	
	/**
	 * Removes, through a freshly looked-up dao, the lessons of this teacher, class and profile.
	 */
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = {RuntimeException.class, Exception.class})
	private void clearToExport(Integer professor, Integer turma, Integer perfil){
		ExportadorDao dao = (ExportadorDao)Util.getBean("exportadorDao");
		dao.removeAula(professor, turma, false, perfil);		
	}
	
	@Transactional(propagation = Propagation.REQUIRED, rollbackFor = {RuntimeException.class, Exception.class})
	private void gravaMidia(Midia m, Map<Long, Midia> ids, Integer professor) throws Exception{
	
			if (m != null && m.getId() != null) {
				
				Long idOld = m.getId();
				
				if (ids.get(idOld) == null) {
					if(m.getEquipeLDS() == null || m.getEquipeLDS().equals(false)){
						try {
							m.setProfessorExterno(professor);
							m.setId(dao.insereMidia(m));
							
							if( m.getMidiasRelacionadas() != null && !m.getMidiasRelacionadas().isEmpty()){
								for (Midia midia : m.getMidiasRelacionadas()) {
									if(m.getEquipeLDS() != null && m.getEquipeLDS()){
										continue;
									}									
									// The old id is read before the dao call so the "_rel" source
									// file can be named. The target name uses midia.getId() as it
									// reads after that call.
									Long oldId = midia.getId();
									dao.inserirMidiaRelacionada(m.getId().intValue(), midia, professor);
									
									if( !Boolean.TRUE.equals(midia.getEquipeLDS()) ){
										File f_old = new File(Util.getValueProperty("path").
												concat(midia.getTipo().getPath()) + 
												oldId.toString() + "_rel" + midia.getTipo().getExtensao());
										
										copiarArquivo(f_old, Util.getValueProperty("path").
												concat(midia.getTipo().getPath()) + 
												midia.getId().toString() + midia.getTipo().getExtensao());
									}							
								}
							}
							
							// For example, with exported id 15 and new id 42, the file "15_old"
							// plus the type extension under the type path is copied to "42" plus
							// the same extension.
							File f_old = new File(Util.getValueProperty("path").
									concat(m.getTipo().getPath()) + 
									idOld.toString() + "_old" + m.getTipo().getExtensao());
							
							File f_new = new File(Util.getValueProperty("path").
									concat(m.getTipo().getPath()) + 
									m.getId().toString() + m.getTipo().getExtensao());
							
							 copiarArquivo(f_old, f_new.toString());
						} catch (SQLException e) {
							throw e;
						}
						
					}
					// Recorded for team media too, so their later occurrences take the same id
					// without another insert.
					ids.put(idOld, m);
				} else {
					Midia mapaMidia = ids.get(idOld);
					m.setId(mapaMidia.getId());
				}
			} else {
				m = null;
			}
		
	}
	
	/**
	 * Reads the whole source into one array sized by file length with a single read, then writes
	 * it to the new name. Any exception is printed and not rethrown, so the caller goes on even if
	 * the copy did not happen.
	 */
	public void copiarArquivo(File file, String name) throws IOException {
		try {
			FileInputStream inputStream = new FileInputStream(file);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			byte[] byteArray = new byte[(int)file.length()];
			bufferedInputStream.read(byteArray);
			bufferedInputStream.close();
			inputStream.close();		
			
			FileOutputStream outputStream = new FileOutputStream(name);  
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
			bufferedOutputStream.write(byteArray);
			bufferedOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
