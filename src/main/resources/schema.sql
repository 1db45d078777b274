create schema luzdosaber;
set search_path to luzdosaber;

create table tb_midia (
	cd_midia serial primary key,
	nm_midia varchar(255),
	cd_tipo_midia integer not null,
	cd_professor_externo integer,
	fl_professor_seduc boolean,
	fl_equipe_lds boolean not null default false
);

-- um grupo de mídias relacionadas por linha
create table tb_midia_relacionada (
	cd_midia_imagem integer,
	cd_midia_som integer,
	cd_midia_video integer,
	cd_midia_xml integer
);

create table tb_versao (
	cd_versao serial primary key,
	ds_versao varchar(20)
);

create table tb_aula (
	cd_aula serial primary key,
	nr_ordem integer,
	cd_perfil integer,
	cd_professor_externo integer,
	cd_professor_sige integer
);

create table tb_aula_turma (
	cd_aula_turma serial primary key,
	cd_aula integer,
	cd_turma_externa integer
);

create table tb_aula_modelo (
	cd_aula_modelo serial primary key,
	cd_aula integer,
	cd_modelo integer,
	ds_titulo varchar(255),
	nr_ordem integer,
	cd_midia_som_titulo integer,
	cd_midia_som_subtitulo integer
);

create table tb_aula_modelo_estrutura (
	cd_aula_modelo_estrutura serial primary key,
	cd_aula_modelo integer,
	cd_estrutura_modelo integer,
	ds_valor text,
	nr_ordem integer,
	cd_midia_som integer,
	cd_midia_imagem integer,
	cd_midia_video integer,
	cd_midia_xml integer,
	cd_circulo_cultura integer
);

-- o grupo de mídias relacionadas que tem a mídia dada; uma linha de nulos quando não há
create function fc_consulta_midia_relacionada(integer) returns tb_midia_relacionada as $$
	select * from luzdosaber.tb_midia_relacionada where $1 in (cd_midia_imagem, cd_midia_som, cd_midia_video, cd_midia_xml) limit 1
$$ language sql;
