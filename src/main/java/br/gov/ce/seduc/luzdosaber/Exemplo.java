package br.gov.ce.seduc.luzdosaber;

import br.gov.ce.seduc.luzdosaber.service.ExportadorService;

import java.io.File;

// faz o que o cliente do programa faz:
//   exportar PROFESSOR TURMA PERFIL [IDS]   escreve o nome do arquivo gravado
//   importar ARQUIVO PROFESSOR TURMA PERFIL
public class Exemplo {

	public static void main(String[] args) throws Exception {
		ExportadorService exportador = new ExportadorService();
		if (args[0].equals("exportar")) {
			System.out.println(exportador.criaExportador(Integer.valueOf(args[1]), Integer.valueOf(args[2]), false,
					Integer.valueOf(args[3]), args.length > 4 ? args[4] : null));
		} else {
			exportador.importaAulas(new File(args[1]), Integer.valueOf(args[2]), Integer.valueOf(args[3]),
					Integer.valueOf(args[4]), null, null);
		}
	}
}
