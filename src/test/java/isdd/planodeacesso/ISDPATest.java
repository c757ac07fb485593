/*
 * Tests for the access-plan interface. The first group runs against the simulator. It checks
 * server resolution through the two distributors and the default server, configuration loading,
 * argument validation, status, transmit and receive, restart areas and disconnection. The later
 * group swaps in scripted peers that replay hand-built frames, covering out-of-order and
 * foreign-sequence blocks, stray frames, empty restart areas, wrong body sizes and translated
 * server return codes. @Before re-points the configuration at the simulator, so each test starts
 * from that state whatever the previous one changed.
 */
package isdd.planodeacesso;

import static isdd.AmbienteTeste.*;
import static org.junit.Assert.*;

import isdd.util.ISDException;
import isdd.util.ISDInfoServidor;
import isdd.util.ISDStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class ISDPATest
{
	@Before
	public void iniciar() throws Exception
	{
		iniciarSimulador();
	}

	/**
	 * Every reply read this way must have reception status 15 and application code 0. Tests that
	 * expect other values call receber directly.
	 */
	private static String receberTexto(IISDPAConexao objConexao) throws Exception
	{
		ISDPAStatusRecepcao objRecepcao = objConexao.receber();
		assertEquals(15, objRecepcao.getStatusRecepcao());
		assertEquals(0, objRecepcao.getCodRetornoAplicacao());
		return new String(objRecepcao.getBufferRx(), "Cp037");
	}

	@Test
	public void resolveOServidorPeloDistribuidorOuPeloPadrao() throws Exception
	{
		// distribuidor 1 nao atende: vale o 2 (o padrao nao existe)
		configurar("127.0.0.2", "127.0.0.1", PORTA_DISTRIBUIDOR, "127.0.0.3", PORTA_SERVIDOR);
		assertEquals(1, ISDPAFactory.criarObjeto("APLTESTE").consultarStatus().getStatusLinha());
		// nenhum atende: servidor padrao
		configurar("127.0.0.2", "127.0.0.3", PORTA_DISTRIBUIDOR, "127.0.0.1", PORTA_SERVIDOR);
		assertEquals(1, ISDPAFactory.criarObjeto("APLTESTE").consultarStatus().getStatusLinha());
		// sem distribuidor 1: servidor padrao direto
		configurar("", "127.0.0.2", PORTA_DISTRIBUIDOR, "127.0.0.1", PORTA_SERVIDOR);
		assertEquals(1, ISDPAFactory.criarObjeto("APLTESTE").consultarStatus().getStatusLinha());
		// distribuidor sem servidor para o servico
		configurar("127.0.0.1", "", iniciarDistribuidorRoteirizado(41), "127.0.0.1", PORTA_SERVIDOR);
		// Return 41 from the distributor is passed straight through by criarObjeto, with no
		// fallback to the default server, which is up.
		esperarErro(41, () -> ISDPAFactory.criarObjeto("APLTESTE"));
		// distribuidor que nao responde: vale o padrao, e o socket do distribuidor e fechado
		CountDownLatch objFechado = new CountDownLatch(1);
		configurar("127.0.0.1", "", iniciarParMudo(objFechado), "127.0.0.1", PORTA_SERVIDOR);
		// The mute distributor never answers. After the 2-second network timeout that configurar
		// writes, the library falls back to the default server, and the latch checks that it
		// closed the distributor socket.
		assertEquals(1, ISDPAFactory.criarObjeto("APLTESTE").consultarStatus().getStatusLinha());
		assertTrue(objFechado.await(1, TimeUnit.SECONDS));
	}

	@Test
	public void recusaArquivoDeConfiguracaoAusente() throws Exception
	{
		// A path that does not exist makes loading the configuration fail, which criarObjeto
		// reports as -17.
		System.setProperty("ISDAPI", "nao-existe/ISDAPI.properties");
		esperarErro(-17, () -> ISDPAFactory.criarObjeto("APLTESTE"));
	}

	@Test
	public void recusaNomeEServicoInvalidos() throws Exception
	{
		// The empty name gives 38 and the 10-character name gives 40, as in the instantaneous
		// interface.
		esperarErro(38, () -> ISDPAFactory.criarObjeto(""));
		ISDException objErro = esperarErro(40, () -> ISDPAFactory.criarObjeto("NOMELONGO1"));
		assertTrue(objErro.getMensagem().startsWith("Foi passado um par\u00e2metro"));
		// 0 and 33 are refused, and so is 4, which the instantaneous interface uses by default.
		for (int iServico : new int[] { 0, 4, 33 })
			esperarErro(42, () -> ISDPAFactory.criarObjeto("APLTESTE", iServico));
	}

	@Test
	public void consultaOStatus() throws Exception
	{
		// LOCAL1 is a location the simulator knows, so line and service both report 1.
		ISDStatus objStatus = ISDPAFactory.criarObjeto("APLTESTE").consultarStatus("LOCAL1");
		assertEquals(1, objStatus.getStatusLinha());
		assertEquals(1, objStatus.getStatusServico());
		// servico 5 nao esta em operacao no simulador; acima de 2 vale o formato de 4 bytes
		assertEquals(0, ISDPAFactory.criarObjeto("APLTESTE", 5).consultarStatus().getStatusServico());
		IISDPA objPA = ISDPAFactory.criarObjeto("APLTESTE");
		esperarErro(40, () -> objPA.consultarStatus("LOCALIDADE"));
		esperarErro(47, () -> objPA.consultarStatus("OUTRA"));
	}

	@Test
	public void conectaATransacao() throws Exception
	{
		IISDPA objPA = ISDPAFactory.criarObjeto("APLTESTE");
		ISDInfoServidor objInfo = objPA.conectarTransacao("TRANS01").consultarInfoServidor();
		assertEquals("SIMULADOR ISD", objInfo.getNomeServidor().trim());
		assertEquals(4096, objInfo.getTamMaxMensagem());
		assertEquals(100, objInfo.getCodigoPostal());
		assertEquals(300, objInfo.getComplemento());
		objPA.conectarTransacao("TRANS01", "LOCAL1").desconectarTransacao();
		// OUTRA fits but is unknown, giving 47. TRANSACAO has 9 characters while TRANS01 has 7,
		// and the longer name gives 40.
		esperarErro(47, () -> objPA.conectarTransacao("TRANS01", "OUTRA"));
		esperarErro(38, () -> objPA.conectarTransacao(""));
		esperarErro(40, () -> objPA.conectarTransacao("TRANSACAO"));
		// usuario maior que os 20 bytes do campo: cortado, o pedido segue com 128 bytes
		comUsuario("usuario.com.nome.bem.comprido", () -> ISDPAFactory.criarObjeto("APLTESTE")).conectarTransacao("TRANS01").desconectarTransacao();
	}

	@Test
	public void liberaOSocketQuandoOServidorNaoResponde() throws Exception
	{
		CountDownLatch objFechado = new CountDownLatch(1);
		configurar("", "", PORTA_DISTRIBUIDOR, "127.0.0.1", iniciarParMudo(objFechado));
		// With no reply to the connect, the library gives up with 261 after the 2-second network
		// timeout, and the latch shows it closed the socket.
		esperarErro(261, () -> ISDPAFactory.criarObjeto("APLTESTE").conectarTransacao("TRANS01"));
		assertTrue(objFechado.await(1, TimeUnit.SECONDS));
	}

	@Test
	public void transmiteERecebe() throws Exception
	{
		IISDPAConexao objConexao = ISDPAFactory.criarObjeto("APLTESTE").conectarTransacao("TRANS01");
		objConexao.transmitir("PRIMEIRO".getBytes("Cp037"));
		assertEquals("PRIMEIRO", receberTexto(objConexao));
		objConexao.transmitir("SEGUNDO".getBytes("Cp037"));
		assertEquals("SEGUNDO", receberTexto(objConexao));
		// 4097 bytes is one over the reported 4096 maximum, giving 21. A null buffer gives 38.
		esperarErro(21, () -> objConexao.transmitir(new byte[4097]));
		esperarErro(38, () -> objConexao.transmitir(null));
		objConexao.desconectarTransacao();
	}

	@Test
	public void devolveAAreaDeReinicio() throws Exception
	{
		IISDPAConexao objConexao = ISDPAFactory.criarObjeto("APLTESTE").conectarTransacao("TRANS01");
		// Before any transmitAreaReinicio there is no restart area, so obterAreaReinicio fails
		// with 28.
		esperarErro(28, () -> objConexao.obterAreaReinicio());
		byte[] abyArea = { 7, 1, 2, 3 };
		objConexao.transmitirAreaReinicio("TEXTO".getBytes("Cp037"), abyArea);
		assertEquals("TEXTO", receberTexto(objConexao));
		// The area sent with the request comes back byte for byte after the reply is received.
		assertArrayEquals(abyArea, objConexao.obterAreaReinicio());
		objConexao.desconectarTransacao();
	}

	@Test
	public void informaDadosDisponiveisEDesconecta() throws Exception
	{
		IISDPAConexao objConexao = ISDPAFactory.criarObjeto("APLTESTE").conectarTransacao("TRANS01");
		// Nothing is pending before the transmit (0), and one reply waits after it (1).
		assertEquals(0, objConexao.consultarDadosDisponiveis());
		objConexao.transmitir("DADOS".getBytes("Cp037"));
		assertEquals(1, objConexao.consultarDadosDisponiveis());
		assertEquals("DADOS", receberTexto(objConexao));
		objConexao.desconectarTransacao();
		// A second disconnect and any transmit after disconnecting both fail with 14.
		esperarErro(14, () -> objConexao.desconectarTransacao());
		esperarErro(14, () -> objConexao.transmitir("DADOS".getBytes()));
	}

	/** R_TRANSMITE e C_TRANSMITE da transmissao de sequencia 1. */
	private static byte[] confirmacao() throws IOException
	{
		// The R_TRANSMITE body is 25 bytes with three ints of 1, followed by C_TRANSMITE. Blocks
		// built with bloco(1, ...) match this transmission, and bloco(9, ...) does not.
		return juntar(quadro(0x83, 0, corpoComTimeouts(1, 1, 1, 0)), quadro(0xF3, 0, inteiros(1, 1, 1)));
	}

	/**
	 * C_RECEBE com um bloco de texto e identBloco 0xF1, o encadeamento e o codigo de retorno da
	 * aplicacao dados, e a area de reinicio abyArea quando nao e null.
	 */
	private static byte[] bloco(int iSeq, int iBloco, int iEncadeamento, String strCodApl, byte[] abyArea, String strTexto) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		// The third int is the block's sequence. A block whose sequence differs from the current
		// transmission, such as 9 here, is never delivered.
		d.write(inteiros(1, 1, iSeq));
		// The transaction name is space-padded to 9 bytes: TRANS01 plus two spaces.
		d.write("TRANS01  ".getBytes("Cp037"));
		byte[] abyTransporte = new byte[39];
		// Byte 3 of the 39-byte transport area tells whether a restart area follows: 0xD8 with
		// one, 0xC8 without.
		abyTransporte[3] = (byte) (abyArea == null ? 0xC8 : 0xD8);
		abyTransporte[33] = (byte) 0xF1;
		// The block number is written as three EBCDIC digits plus "00" at offsets 34 to 38. For
		// iBloco 2 that is "00200".
		System.arraycopy(String.format("%03d00", iBloco).getBytes("Cp037"), 0, abyTransporte, 34, 5);
		d.write(abyTransporte);
		byte[] abyAplicacao = new byte[20];
		// The two-character application code goes at offsets 2 and 3 of the 20-byte area. "07" is
		// read back as application code 7.
		System.arraycopy(strCodApl.getBytes("Cp037"), 0, abyAplicacao, 2, 2);
		// Byte 13 of the application area carries the chaining indicator iEncadeamento.
		abyAplicacao[13] = (byte) iEncadeamento;
		d.write(abyAplicacao);
		if (abyArea != null)
		{
			// Each variable part is prefixed by a 2-byte length that counts itself. An empty area
			// writes 2, and the text "UM" writes 4.
			d.writeShort(abyArea.length + 2);
			d.write(abyArea);
		}
		// Cp037 encodes one byte per character, so length() equals the encoded size.
		d.writeShort(strTexto.length() + 2);
		d.write(strTexto.getBytes("Cp037"));
		return quadro(0xF4, 0, baos.toByteArray());
	}

	private static IISDPAConexao conectarRoteirizado(byte[] abyConecta, byte[]... aabyTransmite) throws Exception
	{
		iniciarServidorRoteirizado(abyConecta, aabyTransmite);
		// This runs after iniciarServidorRoteirizado has rewritten the configuration, so both the
		// factory and the connect reach the scripted peer.
		return ISDPAFactory.criarObjeto("APLTESTE").conectarTransacao("TRANS01");
	}

	@Test
	public void guardaBlocosForaDeOrdemEDescartaOutraSequencia() throws Exception
	{
		// o bloco 1 anuncia mais blocos no encadeamento; o 2, guardado, traz o codigo de aplicacao 7
		IISDPAConexao objConexao = conectarRoteirizado(respostaConecta(), juntar(confirmacao(), bloco(9, 1, 0xF2, "00", null, "OUTRA"),
			bloco(1, 2, 0xF2, "07", null, "DOIS"), bloco(1, 1, 0xF1, "00", null, "UM")));
		// The blocks arrive as foreign sequence 9, then block 2, then block 1. The first receber
		// must still return block 1 and the second the held block 2, while OUTRA is never
		// delivered.
		objConexao.transmitir("X".getBytes());
		assertEquals("UM", receberTexto(objConexao));
		ISDPAStatusRecepcao objRecepcao = objConexao.receber();
		assertEquals(7, objRecepcao.getCodRetornoAplicacao());
		assertEquals("DOIS", new String(objRecepcao.getBufferRx(), "Cp037"));
	}

	@Test
	public void descartaQuadrosInesperados() throws Exception
	{
		byte[] abyOutro = quadro(0x82, 0, new byte[6]);
		// The stray 0x82 frame comes before the connect reply as well as before the block, so both
		// conectarTransacao and receber must skip one.
		IISDPAConexao objConexao = conectarRoteirizado(juntar(abyOutro, respostaConecta()),
			juntar(confirmacao(), abyOutro, bloco(1, 1, 0xF2, "00", null, "UM")));
		objConexao.transmitir("X".getBytes());
		assertEquals("UM", receberTexto(objConexao));
	}

	@Test
	public void aceitaAreaDeReinicioVazia() throws Exception
	{
		// An area whose length field is 2 with no bytes must come back as an empty array, and
		// block 2 is still delivered afterwards.
		IISDPAConexao objConexao = conectarRoteirizado(respostaConecta(),
			juntar(confirmacao(), bloco(1, 1, 0xF2, "00", new byte[0], "UM"), bloco(1, 2, 0xF2, "00", null, "DOIS")));
		objConexao.transmitir("X".getBytes());
		assertEquals("UM", receberTexto(objConexao));
		assertEquals(0, objConexao.obterAreaReinicio().length);
		assertEquals("DOIS", receberTexto(objConexao));
	}

	@Test
	public void recusaRespostasDeTamanhoErrado() throws Exception
	{
		// A 24-byte R_CONECTA body is one short of the 25 built by respostaConecta, so the connect
		// fails with 261. R_TRANSMITE gets the same check below.
		iniciarServidorRoteirizado(quadro(0x81, 0, new byte[24]));
		IISDPA objPA = ISDPAFactory.criarObjeto("APLTESTE");
		esperarErro(261, () -> objPA.conectarTransacao("TRANS01"));
		IISDPAConexao objConexao = conectarRoteirizado(respostaConecta(), quadro(0x83, 0, new byte[24]));
		esperarErro(261, () -> objConexao.transmitir("X".getBytes()));
	}

	@Test
	public void traduzOsCodigosDoServidor() throws Exception
	{
		// A server return of 256 on R_TRANSMITE maps to 8 and 258 maps to 39. Each transmit
		// consumes one scripted frame, in order.
		IISDPAConexao objConexao = conectarRoteirizado(respostaConecta(), quadro(0x83, 256, new byte[0]), quadro(0x83, 258, new byte[0]));
		esperarErro(8, () -> objConexao.transmitir("X".getBytes()));
		esperarErro(39, () -> objConexao.transmitir("X".getBytes()));
	}
}
