/*
 * JUnit tests for the instantaneous interface, run against the in-JVM simulator that @Before
 * re-points the configuration to before each test. The first tests use the real simulator to check
 * validation codes, status, transmit and receive, the CICS router and disconnection. The later
 * ones swap in scripted peers from AmbienteTeste that feed wrong-sized, stray or missing frames,
 * and check the error codes the library raises. Since configurar rewrites the file named by the
 * ISDAPI property, a scripted test changes which server later calls reach until iniciar runs
 * again.
 */
package isdd.instantaneo;

import static isdd.AmbienteTeste.*;
import static org.junit.Assert.*;

import isdd.util.ISDStatus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class ISDINSTest
{
	@Before
	public void iniciar() throws Exception
	{
		// Points the ISDAPI file back at the simulator, undoing any scripted setup from the
		// previous test. The simulator itself starts only once per JVM.
		iniciarSimulador();
	}

	@Test
	public void criaOObjetoNoServico4PorPadrao() throws Exception
	{
		// servico 4 por padrao, em operacao no simulador (o 7 nao esta)
		assertEquals(1, ISDINSFactory.criarObjeto("APLTESTE").consultarStatus().getStatusServico());
		// Codes seen here: 38 for an empty name, 40 for the 10-character name, and 42 for service
		// numbers 5 and 33, which this interface rejects.
		esperarErro(38, () -> ISDINSFactory.criarObjeto(""));
		esperarErro(40, () -> ISDINSFactory.criarObjeto("NOMELONGO1"));
		esperarErro(42, () -> ISDINSFactory.criarObjeto("APLTESTE", 5));
		esperarErro(42, () -> ISDINSFactory.criarObjeto("APLTESTE", 33));
	}

	@Test
	public void consultaOStatus() throws Exception
	{
		// Service 6 is accepted and in operation on the simulator. Service 7 is accepted but
		// reports service status 0.
		IISDINS objINS = ISDINSFactory.criarObjeto("APLTESTE", 6);
		ISDStatus objStatus = objINS.consultarStatus("LOCAL1");
		assertEquals(1, objStatus.getStatusLinha());
		assertEquals(1, objStatus.getStatusServico());
		assertEquals(0, ISDINSFactory.criarObjeto("APLTESTE", 7).consultarStatus().getStatusServico());
		// LOCALIDADE has 10 characters, over the 8-character limit on locations, so it gets 40.
		// OUTRA fits but is not a location the simulator knows, so it gets 47.
		esperarErro(40, () -> objINS.consultarStatus("LOCALIDADE"));
		esperarErro(47, () -> objINS.consultarStatus("OUTRA"));
	}

	@Test
	public void conectaETransmite() throws Exception
	{
		IISDINS objINS = ISDINSFactory.criarObjeto("APLTESTE");
		esperarErro(38, () -> objINS.conectarTransacao(""));
		// TRN12 (5 characters) is refused while TRN1 and TR pass, so transaction names here are
		// limited to 4 characters.
		esperarErro(40, () -> objINS.conectarTransacao("TRN12"));
		objINS.conectarTransacao("TRN1", "LOCAL1").desconectarTransacao();
		IISDINSConexao objConexao = objINS.conectarTransacao("TR");
		assertEquals(4096, objConexao.consultarInfoServidor().getTamMaxMensagem());
		assertEquals("SIMULADOR ISD", objConexao.consultarInfoServidor().getNomeServidor().trim());
		objConexao.transmitir("PRIMEIRA".getBytes("Cp037"));
		assertEquals("PRIMEIRA", new String(objConexao.receber(), "Cp037"));
		objConexao.transmitir("SEGUNDA".getBytes("Cp037"));
		assertEquals("SEGUNDA", new String(objConexao.receber(), "Cp037"));
		esperarErro(38, () -> objConexao.transmitir(null));
		// 4097 is one byte over the 4096 maximum the server reports, giving code 21.
		esperarErro(21, () -> objConexao.transmitir(new byte[4097]));
		objConexao.desconectarTransacao();
		// usuario maior que os 20 bytes do campo: cortado, o pedido segue com 128 bytes
		comUsuario("usuario.com.nome.bem.comprido", () -> ISDINSFactory.criarObjeto("APLTESTE")).conectarTransacao("TRN1").desconectarTransacao();
	}

	@Test
	public void transmitePeloRoteadorCICS() throws Exception
	{
		IISDINSConexao objConexao = ISDINSFactory.criarObjeto("APLTESTE").conectarTransacao("TRN1");
		// Values shorter than three characters come back space-padded to three, as the assertions
		// below show.
		objConexao.setPerifericoRoteadorCICS("P2");
		objConexao.setIdHeader("H");
		objConexao.setIdPeriferico('2');
		assertEquals("P2 ", objConexao.getPerifericoRoteadorCICS());
		assertEquals("H  ", objConexao.getIdHeader());
		assertEquals('2', objConexao.getIdPeriferico());
		objConexao.transmitirRoteadorCICS("ROTEADA".getBytes("Cp037"));
		ISDINSRoteadorCICS objResposta = objConexao.receberRoteadorCICS();
		assertEquals(0, objResposta.getCodRetornoTransacao());
		assertEquals("ROTEADA", new String(objResposta.getBufferRx(), "Cp037"));
		// Setter validation uses code -21. Empty, null and four-character values are all refused.
		esperarErro(-21, () -> objConexao.setIdHeader(""));
		esperarErro(-21, () -> objConexao.setIdHeader("ABCD"));
		esperarErro(-21, () -> objConexao.setPerifericoRoteadorCICS(null));
		esperarErro(-21, () -> objConexao.setPerifericoRoteadorCICS("ABCD"));
		objConexao.desconectarTransacao();
	}

	@Test
	public void informaDadosDisponiveisEDesconecta() throws Exception
	{
		IISDINSConexao objConexao = ISDINSFactory.criarObjeto("APLTESTE").conectarTransacao("TRN1");
		// Before any transmit nothing is pending (0). After one transmit one reply waits (1).
		assertEquals(0, objConexao.consultarDadosDisponiveis());
		objConexao.transmitir("DADOS".getBytes("Cp037"));
		assertEquals(1, objConexao.consultarDadosDisponiveis());
		assertEquals("DADOS", new String(objConexao.receber(), "Cp037"));
		objConexao.desconectarTransacao();
		// The disconnected object is still reachable, but a transmit on it fails with 14.
		esperarErro(14, () -> objConexao.transmitir("DADOS".getBytes()));
	}

	/** R_TRANSMITE e C_TRANSMITE da interface instantanea. */
	private static byte[] confirmacao(int iTamResposta) throws Exception
	{
		// Two frames back to back: R_TRANSMITE (0x83) with an iTamResposta-byte body, then
		// C_TRANSMITE (0xF3) with three ints. The tests pass 25 as the accepted size and 24 to
		// trigger the size check.
		return juntar(quadro(0x83, 0, new byte[iTamResposta]), quadro(0xF3, 0, inteiros(1, 1, 0)));
	}

	private static IISDINSConexao conectarRoteirizado(byte[]... aabyTransmite) throws Exception
	{
		// The scripted peer becomes the default server with no distributor, so the connect and
		// every later call talk to it, not to the simulator.
		iniciarServidorRoteirizado(respostaConecta(), aabyTransmite);
		IISDINSConexao objConexao = ISDINSFactory.criarObjeto("APLTESTE").conectarTransacao("TRN1");
		// This transmit consumes the confirmation frames of the first scripted reply, leaving the
		// C_RECEBE part for receber.
		objConexao.transmitir("X".getBytes());
		return objConexao;
	}

	@Test
	public void recusaRespostasDeTamanhoErrado() throws Exception
	{
		// A 24-byte R_TRANSMITE body is one short of 25, so transmitir fails with 261.
		iniciarServidorRoteirizado(respostaConecta(), confirmacao(24));
		IISDINSConexao objConexao = ISDINSFactory.criarObjeto("APLTESTE").conectarTransacao("TRN1");
		esperarErro(261, () -> objConexao.transmitir("X".getBytes()));
		// C_RECEBE que declara 28 bytes, menos que os 29 de controle
		byte[] abyRecebe = quadro(0xF4, 0, new byte[29]);
		// quadro lays out a 4-byte ll, code, service, a 4-byte return and a 4-byte body size at
		// offsets 10 to 13. Byte 13 is the low byte of that size, so writing 28 changes the
		// declared size only.
		abyRecebe[13] = 28;
		IISDINSConexao objConexaoCurta = conectarRoteirizado(juntar(confirmacao(25), abyRecebe));
		esperarErro(261, () -> objConexaoCurta.receber());
	}

	@Test(timeout = 20000)
	public void descartaQuadrosInesperados() throws Exception
	{
		// 0x82 frames are not expected at these points. The library must skip them and keep
		// reading for the frame it waits for.
		byte[] abyOutro = quadro(0x82, 0, new byte[6]);
		// The scripted peer answers request code 6 from the same list as transmits, so this stray
		// frame plus the 0x86 reply serve consultarStatus.
		iniciarServidorRoteirizado(respostaConecta(), juntar(abyOutro, quadro(0x86, 0, new byte[] { 1, 0, 0, 1 })));
		assertEquals(1, ISDINSFactory.criarObjeto("APLTESTE").consultarStatus().getStatusServico());
		// The plain receive carries 29 leading bytes before its text and the router receive
		// carries 43. Each one follows a stray 0x82 frame that must be skipped.
		iniciarServidorRoteirizado(respostaConecta(),
			juntar(confirmacao(25), abyOutro, quadro(0xF4, 0, juntar(new byte[29], "UM".getBytes("Cp037")))),
			juntar(confirmacao(25), abyOutro, quadro(0xF4, 0, juntar(new byte[43], "DOIS".getBytes("Cp037")))));
		IISDINSConexao objConexao = ISDINSFactory.criarObjeto("APLTESTE").conectarTransacao("TRN1");
		objConexao.transmitir("X".getBytes());
		assertEquals("UM", new String(objConexao.receber(), "Cp037"));
		objConexao.transmitirRoteadorCICS("X".getBytes());
		assertEquals("DOIS", new String(objConexao.receberRoteadorCICS().getBufferRx(), "Cp037"));
	}

	/**
	 * The timeout turns a hang on a missing reply into a test failure instead of a stuck build.
	 */
	@Test(timeout = 20000)
	public void liberaOSocketQuandoOServidorNaoResponde() throws Exception
	{
		// sem resposta a S_INFO a conexao termina no timeout padrao
		configurar("", "", PORTA_DISTRIBUIDOR, "127.0.0.1", iniciarParMudo(new CountDownLatch(1)));
		esperarErro(261, () -> ISDINSFactory.criarObjeto("APLTESTE").conectarTransacao("TRN1"));
		CountDownLatch objStatusFechado = new CountDownLatch(1);
		configurar("", "", PORTA_DISTRIBUIDOR, "127.0.0.1", iniciarParMudo(objStatusFechado));
		esperarErro(261, () -> ISDINSFactory.criarObjeto("APLTESTE").consultarStatus());
		// Within one second after the 261 error, the mute peer must see end-of-stream, which shows
		// the library closed the socket.
		assertTrue(objStatusFechado.await(1, TimeUnit.SECONDS));
	}

	@Test
	public void traduzOTimeoutDoHostNaRecepcao() throws Exception
	{
		// A return value of 256 in the C_RECEBE header is reported by receber as code 17.
		IISDINSConexao objConexao = conectarRoteirizado(juntar(confirmacao(25), quadro(0xF4, 256, new byte[0])));
		esperarErro(17, () -> objConexao.receber());
	}
}
