/*
 * Supplies the Brazilian Portuguese texts for the ISD return codes as a ListResourceBundle. The
 * static table pairs each code, written as a decimal string, with its message, and getContents
 * hands that table to the ResourceBundle machinery, which builds its key lookup from it on first
 * use. Code 0 is success, the low positive codes cover API, server and Mainframe conditions, 256
 * to 265 cover TCP client-server errors, and the negative codes cover local file, blocking and
 * ISDAPI.properties errors. The numbering has gaps, such as 44 to 46 and 61 to 63, so not every
 * integer in a range has a text.
 */
package isdd.interno;

import java.util.ListResourceBundle;

/**
 * The _pt_BR suffix follows the ResourceBundle naming rule, so this class is the one loaded when
 * the pt_BR locale is requested for the base name isdd.interno.ISDCodigosRetornoMensagens.
 */
public class ISDCodigosRetornoMensagens_pt_BR extends ListResourceBundle
{
	/**
	 * Each row is {key, message}, and the keys are strings, so a caller must turn a numeric code
	 * into its decimal text first. For example, code -9 becomes "-9", and getString("-9") yields
	 * the source-file-not-found message. A code with no row, such as 45, makes getString throw
	 * MissingResourceException unless a parent bundle supplies it. The trailing comma inside each
	 * row adds no element, so every row still has exactly two entries.
	 */
	private static final Object[][] codigosRetornoMensagens=
	{
		{ "0" ,"Processamento bem sucedido.", },	
		
		{ "1" ,"Esgotaram-se os recursos para registro de aplicações no Servidor ISD.", },
		{ "2" ,"A sessão com o Mainframe necessária para atender o pedido está inoperante.", },
		{ "3" ,"A linha de comunicação com o Mainframe está inoperante.", },
		{ "4" ,"Esgotaram-se os recursos para representação de conexões no Servidor ISD.", },
		{ "5" ,"O servidor encontra-se temporariamente sem buffers.", },
		{ "6" ,"Esta aplicação já foi registrada no Servidor ISD.", },
		{ "7" ,"Erro na iniciação da API.", },
		{ "8" ,"Time-out na transmissão de dados pela rede (Cliente<->Servidor).", },
		{ "9" ,"Conexão duplicada. Já existe uma conexão com esta transação no Mainframe.", },
		{ "10" ,"A aplicação identificada não coincide com esta aplicação.", },
		{ "11" ,"A aplicação identificada não foi registrada no servidor ISD.", },
		{ "12" ,"A aplicação ainda possui conexões abertas", },
		{ "13" ,"A conexão especificada não pertence à esta aplicação.", },
		{ "14" ,"A conexão especificada não existe.", },
		{ "15" ,"Recepção bem sucedida. Não existem mais dados a receber.", },
		{ "16" ,"Recepção bem sucedida. Ainda existem dados a receber.", },
		{ "17" ,"Time-out na espera de dados provenientes do Mainframe.", },
		{ "18" ,"Time-out na recepção de dados pela rede (Cliente<->Servidor).", },
		{ "19" ,"Recepção de bloco fora de sequência.", },
		{ "20" ,"Existe outra função em andamento para a conexão especificada.", },
		{ "21" ,"A mensagem recebida é maior do que o buffer disponível.", },
		{ "22" ,"Time-out na transmissão da dados para o Mainframe.", },
		{ "23" ,"A API encontra-se temporariamente sem recursos para aceitar esta requisição.", },
		{ "24" ,"Foi recebido DFS da aplicação remota (DFSSBA - mensagem de erro).", },
		{ "25" ,"OK! Pare o fluxo.", },
		{ "26" ,"Ocorrência de Overflow no header de aplicação.", },
		{ "27" ,"Ocorrência de Overflow na área de controle.", },
		{ "28" ,"A API não possui dados de restart para esta conexão.", },
		{ "29" ,"A operação foi cancelada por intervenção do usuário/aplicação.", },
  		{ "30" ,"O servidor ISD não obtêve sucesso no logon com o IMS.", },
		{ "31" ,"Conexão reservada inexistente.", },
		{ "32" ,"Conexão ilegal.",	},
		{ "33" ,"Conexão já em uso.", },
		{ "34" ,"Erro na cópia do serviço.", },
		{ "35" ,"Falta de recursos para a inserção na fila de transmissão do ISD.", },
		{ "36" ,"Erro interno. Verifique os logs de erros do ISD.", },
		{ "37" ,"Handle inválido passado como parâmetro.", },
		{ "38" ,"Um ou mais parâmetros não foram iniciados.", },
		{ "39" ,"Conexão encerrada pelo servidor ISD, por inatividade.", },
		{ "40" ,"Foi passado um parâmetro tipo String com tamanho maior que o tamanho máximo suportado.", },
		{ "41" ,"Nao existe servidor de comunicação que esteja com o serviço solicitado operacional.", },
		{ "42" ,"Código de serviço inválido.", },
		
		{ "43" ,"Erro na utilização da API.",	},
		{ "47" ,"A localização passada como parametro não foi encontrada no servidor ISD.", },
		{ "48" ,"Já existe uma conexão de segurança aberta para esta aplicação com este Identificador de Seguranca.", }, 
		{ "49" ,"Código do Usuário ou Senha não fornecidos.", },
		{ "50" ,"Erro na identificação do usuário.", },
		{ "51" ,"Time-out ao acessar o Sistema de Segurança do Mainframe.",	},
		{ "52" ,"Data e Hora do sistema alterados durante este processo.", },
		{ "53" ,"Sistema de Segurança do Mainframe não identificado.", },
		{ "54" ,"Esgotou o número máximo de conexões de segurança por aplicação.", },
		{ "55" ,"Conexão de segurança inexistente ou não encontrada para esta transação no Mainframe.", },
		{ "56" ,"Usuário tem acesso permitido, mas sua senha não foi alterada.", },
		{ "57" ,"Erro retornado pelo Sistema de Segurança.", },
		{ "58" ,"Erro no acesso ao DataBase configurado.", },
		{ "59" ,"Usuário tem acesso permitido, mas sua senha não foi alterada. Verifique a mensagem descritiva da exceção gerada.", },
		{ "60" ,"Erro retornado pelo sistema de segurança. Ver detalhes na mensagem informativa.", },
		{ "64" ,"A  BCONN está livre. ", },		
		{ "68" ,"Erro na transmissão da mensagem para o Mainframe.",	},
		{ "255" ,"Erro!", },
		{ "256" ,"Timeout na comunicação com o servidor ISD (Cliente<->Servidor).",	},
		{ "257" ,"Erro na abertura de comunicação TCP/IP (Cliente<->Servidor).",	},
		{ "258" ,"Erro na recepcao de mensagem na comunicação TCP/IP (Cliente<->Servidor).",},
		{ "259" ,"Erro na transmissão de mensagem na comunicação TCP/IP (Cliente<->Servidor).",	},
		{ "260" ,"Erro no encerramento de comunicacao TCP/IP (Cliente<->Servidor).",	},
		{ "261" ,"Erro detectado pelo TCP/IP.",	},
		{ "262" ,"Mensagem maior que o tamanho maximo suportado.",	},
		{ "263" ,"Buffer insuficiente passado como parâmetro.",	},
		{ "264" ,"Ocorrência de erro no Agente de Monitoração.",	},
		{ "265" ,"Não foi possível contactar o servidor ISD. Servidor indisponível." },
		{ "289" ,"Conta inexistente.",	},
		{ "290" ,"Senha inexistente.",	},
		{ "291" ,"Erro retornado pelo driver ODBC.",},
		{ "292" ,"Registro inexistente.",}, 
		{ "-1" ,"Erro na abertura do arquivo origem.",	},
		{ "-2" ,"Erro na criação do arquivo blocado.",	},
		{ "-3" ,"Erro de escrita no arquivo blocado.",	},
		{ "-4" ,"Erro na análise da linha de comando.",	},
		{ "-5" ,"Erro de leitura do arquivo origem.",	},
		{ "-6" ,"Erro no fechamento do arquivo destino.",	},
		{ "-7" ,"Erro no acesso a escrita em diretório compartilhado.",	},
		{ "-8" ,"Não encontrou diretório compartilhado em unidade especificada em ISDAPI.properties.",	},
		{ "-9" ,"Arquivo origem não encontrado.",	},
		{ "-10" ,"Espaço insuficiente para criação de arquivo blocado em unidade especificada em ISDAPI.properties.",	},
		{ "-11" ,"Erro na compressão do arquivo.",	},
		{ "-16" ,"Erro na função blocador padrão.",	},
		{ "-17" ,"Erro no arquivo ISDAPI.properties.",	},
		{ "-18" ,"Erro na cópia de arquivo.",	}, 
		{ "-19" ,"Erro no acesso à base de dados.",	},
		{ "-20" ,"Parâmetro inconsistente na estrutura.",	},
		{ "-21" ,"Um dos parâmetros de entrada do método possui tamanho inválido.", },
		{ "-22" ,"Erro na abertura de arquivo blocado.", },
		{ "-23", "Buffer passado como parâmetro foi insuficiente para retornar todos os dados da consulta.", },
		{ "-24", "O arquivo a ser inserido na fila possui tamanho de 0 bytes.", },
		{ "253" ,"Erro na conversão de dados ASCII<->EBCDIC.",	},
		{ "254" ,"Erro ocorrido numa chamada Java nativa.", },
	};
	
	/**
	 * ListResourceBundle calls this the first time it needs a key and copies the rows into its own
	 * map, so the table is read once. A null key or value in any row would make that load fail
	 * with NullPointerException.
	 */
	@Override
	protected Object[][] getContents()
	{
		return codigosRetornoMensagens;
	}

}
