/*
 * Finds the media related to a given media id through a database function and loads each one with
 * Hibernate; it also returns the latest Versao and saves Midia records. Both templates must be
 * injected through the setters before any query runs. RowMapperImpl hands its row to
 * ResultSetExtractorImpl, which maps the four id columns to their TipoMidia keys.
 */
package br.gov.ce.seduc.luzdosaber.service;

import br.gov.ce.seduc.luzdosaber.model.Midia;
import br.gov.ce.seduc.luzdosaber.model.Versao;
import br.gov.ce.seduc.luzdosaber.util.TipoMidia;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class MidiaService {

	
	private JdbcTemplate jdbcTemplate;
	private HibernateTemplate entityManager;

	public class ResultSetExtractorImpl implements ResultSetExtractor {
		public Map<TipoMidia, Integer> extractData(ResultSet resultSet)
				throws SQLException, DataAccessException {
			Map<TipoMidia, Integer> midias = new HashMap<TipoMidia, Integer>();
			// getInt yields 0 for SQL NULL, so an empty slot arrives as 0 and is skipped by
			// listarMidiasRelacionada.
			midias.put(TipoMidia.IMAGEM, resultSet.getInt("cd_midia_imagem"));
			midias.put(TipoMidia.SOM, resultSet.getInt("cd_midia_som"));
			midias.put(TipoMidia.VIDEO, resultSet.getInt("cd_midia_video"));
			midias.put(TipoMidia.XML, resultSet.getInt("cd_midia_xml"));
			// YOUTUBE has no column, so it is stored as null and never loaded.
			midias.put(TipoMidia.YOUTUBE, null);
			return midias;
		}
	}

	
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public HibernateTemplate getEntityManager() {
		return entityManager;
	}

	public void setEntityManager(HibernateTemplate entityManager) {
		this.entityManager = entityManager;
	}
	
	public List<Midia> listarMidiasRelacionada(Integer midia) {
		// queryForObject expects exactly one row from the function; zero or several rows make
		// Spring throw.
		Map<TipoMidia, Integer> midias = (Map<TipoMidia, Integer>) jdbcTemplate.queryForObject("select * from fc_consulta_midia_relacionada(?)",new Object[] {midia}, new RowMapperImpl());
		List<Midia> midiasList = new ArrayList<Midia>();
		// Types are visited in declaration order; e.g. IMAGEM=7, SOM=0, VIDEO=5, XML=5 with
		// midia=5 yields only media 7.
		for (TipoMidia t : TipoMidia.values()) {
			Integer midiaId = midias.get(t);
			// skips empty slots and the given media itself
			if (midiaId != null && midiaId != 0 && !midiaId.equals(midia)) {
				Midia m = entityManager.get(Midia.class, new Long(midiaId));
				midiasList.add(m);
			}
		}
		return midiasList;
	}
	
	
	@SuppressWarnings("unchecked")
	public Versao consultarUltimaVersao() {
		// Rows come sorted by ascending id, so the last element is the one with the highest id; an
		// empty table gives null.
		List<Versao> listaVersao = entityManager.find("from Versao order by id");
		
		if(!listaVersao.isEmpty()){
			return listaVersao.get(listaVersao.size()-1);
		}
		
		return null;
	}
	
	public void save(Midia midia) {
		// save returns the generated identifier, which is used to reload the stored entity.
		Midia midiaSalva = entityManager.get(Midia.class, entityManager.save(midia));
		System.out.println(midia.getId());
		System.out.println(midiaSalva.getId());
	}

	public class RowMapperImpl implements RowMapper {
		public Object mapRow(ResultSet resultSet, int row) throws SQLException {
			ResultSetExtractor resultSetExtractor = new ResultSetExtractorImpl();
			return resultSetExtractor.extractData(resultSet);
		}
	}
}
