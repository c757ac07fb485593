package isdd;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import isdd.util.ISDException;
import stubs.ISDSimulador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Ambiente dos testes: o simulador de stubs/ nesta JVM, um ISDAPI.properties temporario apontado
 * pela propriedade ISDAPI e um par roteirizado para os casos que o simulador nao produz.
 * As portas ficam abaixo de 32768, pois a biblioteca guarda a porta num short.
 */
public class AmbienteTeste
{
	public static final int PORTA_DISTRIBUIDOR = 17501;
	public static final int PORTA_SERVIDOR = 17502;
	private static boolean s_bIniciado;
	/**
	 * Each scripted peer takes the next port and no port is reused, so a late thread from one test
	 * cannot answer another. The count starts above the two simulator ports.
	 */
	private static int s_iProximaPorta = 17510;

	/** Inicia o simulador uma vez e aponta a biblioteca para ele pelo distribuidor 1. */
	public static synchronized void iniciarSimulador() throws Exception
	{
		// The simulator is started once per JVM, guarded by the synchronized method.
		if (!s_bIniciado)
		{
			// The root ISDAPI.properties supplies IdSecuritySeg1 and RoteadorCICS to the
			// simulator, so the simulator and the library expect the same values.
			Properties propApi = ISDSimulador.carregar("ISDAPI.properties");
			new ISDSimulador(ISDSimulador.carregar("stubs/ISDSimulador.properties"), propApi.getProperty("IdSecuritySeg1"),
				propApi.getProperty("RoteadorCICS")).iniciar(PORTA_DISTRIBUIDOR, PORTA_SERVIDOR);
			s_bIniciado = true;
		}
		// Configuration is rewritten on every call because other tests leave ISDAPI pointing at
		// scripted peers or absent files.
		configurar("127.0.0.1", "", PORTA_DISTRIBUIDOR, "127.0.0.1", PORTA_SERVIDOR);
	}

	/** Grava o ISDAPI.properties da raiz com estes distribuidores e servidor padrao, e timeout de rede de 2 segundos. */
	public static void configurar(String strDistr1, String strDistr2, int iPortaDistr, String strServPadrao, int iPortaServ) throws IOException
	{
		// Starting from the root file keeps all other keys; only the addresses, ports and timeout
		// are overwritten.
		Properties prop = ISDSimulador.carregar("ISDAPI.properties");
		prop.setProperty("IPDistr1", strDistr1);
		prop.setProperty("IPDistr2", strDistr2);
		prop.setProperty("PORT_CLIENT_ISDDISTR", Integer.toString(iPortaDistr));
		prop.setProperty("IPISDSERV_DEFAULT", strServPadrao);
		prop.setProperty("PORT_ISDSERV_DEFAULT", Integer.toString(iPortaServ));
		// A 2-second network timeout keeps the no-reply tests well inside their 20-second limit.
		prop.setProperty("TimeoutNetDefault", "2");
		// A new temp file is made each call and deleted at JVM exit. Only the ISDAPI property
		// tells the library where it is.
		File arq = File.createTempFile("ISDAPI", ".properties");
		arq.deleteOnExit();
		OutputStream os = new FileOutputStream(arq);
		prop.store(os, null);
		os.close();
		System.setProperty("ISDAPI", arq.getPath());
	}

	public interface Acao
	{
		void executar() throws ISDException;
	}

	/** Executa a acao, confere o codigo da ISDException que ela lanca e a devolve. */
	public static ISDException esperarErro(int iCodigo, Acao acao)
	{
		try
		{
			acao.executar();
		}
		catch (ISDException erro)
		{
			// A wrong code fails through assertEquals. No exception fails through fail, and
			// exceptions of other types propagate unchanged.
			assertEquals(iCodigo, erro.getCodigoErro());
			return erro;
		}
		fail("esperava ISDException " + iCodigo);
		// This line is never reached, because fail throws.
		return null;
	}

	/** Cria o objeto com a propriedade user.name valendo strUsuario e depois a restaura. */
	public static <T> T comUsuario(String strUsuario, Callable<T> objCriacao) throws Exception
	{
		String strAnterior = System.getProperty("user.name");
		System.setProperty("user.name", strUsuario);
		try
		{
			return objCriacao.call();
		}
		finally
		{
			// Restored in finally, so a failing creation does not leak the test user into later
			// tests.
			System.setProperty("user.name", strAnterior);
		}
	}

	/**
	 * This lets several frames go out in one write, so the client reads them back to back.
	 */
	public static byte[] juntar(byte[]... aabyPartes)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (byte[] abyParte : aabyPartes)
			baos.write(abyParte, 0, abyParte.length);
		return baos.toByteArray();
	}

	/** Um quadro do servidor: ll, codigo, servico, retorno, tamanho do corpo e o corpo. */
	public static byte[] quadro(int iCodigo, int iRetorno, byte[] abyCorpo) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		// ll counts the 10 header bytes that follow it (code 1, service 1, return 4, size 4) plus
		// the body; a 25-byte body gives 35.
		d.writeInt(10 + abyCorpo.length);
		d.writeByte(iCodigo);
		// The service byte is always 1 in scripted frames.
		d.writeByte(1);
		d.writeInt(iRetorno);
		d.writeInt(abyCorpo.length);
		d.write(abyCorpo);
		return baos.toByteArray();
	}

	/** Os inteiros dados, 4 bytes cada. */
	public static byte[] inteiros(int... aiValores) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(baos);
		for (int iValor : aiValores)
			d.writeInt(iValor);
		return baos.toByteArray();
	}

	/** Corpo de 25 bytes de R_CONECTA e R_TRANSMITE: tres inteiros, um byte e timeouts de 5 segundos. */
	public static byte[] corpoComTimeouts(int iPrimeiro, int iSegundo, int iTerceiro, int iByte) throws IOException
	{
		// Layout: bytes 0-11 hold three ints, byte 12 one byte, and bytes 13-24 the three timeouts
		// of 5, for 25 bytes.
		byte[] abyCorpo = new byte[25];
		System.arraycopy(inteiros(iPrimeiro, iSegundo, iTerceiro), 0, abyCorpo, 0, 12);
		abyCorpo[12] = (byte) iByte;
		System.arraycopy(inteiros(5, 5, 5), 0, abyCorpo, 13, 12);
		return abyCorpo;
	}

	/** R_CONECTA com BCONN 1, BCONNid 1 e confirmacao 1. */
	public static byte[] respostaConecta() throws IOException
	{
		return quadro(0x81, 0, corpoComTimeouts(0, 1, 1, 1));
	}

	/**
	 * Par roteirizado do servidor ISD numa porta nova, que passa a ser o servidor padrao, sem
	 * distribuidor: responde S_INFO com 63 bytes (mensagem de ate 100 bytes), S_CONECTA com
	 * abyConecta e cada S_TRANSMITE ou S_STATUS com o proximo elemento de aabyTransmite.
	 */
	public static void iniciarServidorRoteirizado(final byte[] abyConecta, final byte[]... aabyTransmite) throws IOException
	{
		// Bound to loopback with a backlog of 1; the peer accepts only one client.
		final ServerSocket ss = new ServerSocket(s_iProximaPorta++, 1, InetAddress.getByName("127.0.0.1"));
		// Blank distributors make the library go straight to the default server, which is this
		// peer.
		configurar("", "", PORTA_DISTRIBUIDOR, "127.0.0.1", ss.getLocalPort());
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Socket s = ss.accept();
					DataInputStream dis = new DataInputStream(s.getInputStream());
					OutputStream os = s.getOutputStream();
					int iTransmissao = 0;
					while (true)
					{
						// Request header: ll is ignored, the code is read, 5 bytes (service and
						// return) are skipped, and the declared body is read and dropped.
						dis.readInt();
						byte byCodigo = dis.readByte();
						dis.skipBytes(5);
						dis.readFully(new byte[dis.readInt()]);
						// Code 2 is S_INFO, 1 is S_CONECTA, and 3 or 6 take the next scripted
						// reply; other codes get no answer. A reply past the end of the script
						// throws an unchecked exception that ends this thread.
						if (byCodigo == 2)
						{
							byte[] abyInfo = new byte[63];
							// The first 16 bytes hold three timeouts of 5 and a maximum message
							// size of 100.
							System.arraycopy(inteiros(5, 5, 5, 100), 0, abyInfo, 0, 16);
							abyInfo[29] = 'A';
							os.write(quadro(0x82, 0, abyInfo));
						}
						else if (byCodigo == 1)
							os.write(abyConecta);
						else if (byCodigo == 3 || byCodigo == 6)
							os.write(aabyTransmite[iTransmissao++]);
					}
				}
				catch (IOException erro)
				{
					// o cliente fechou
				}
			}
		});
		// Daemon, so peers left running do not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/** Par numa porta nova que aceita uma conexao e nao responde; objFechado abre quando o cliente a fecha. */
	public static int iniciarParMudo(final CountDownLatch objFechado) throws IOException
	{
		final ServerSocket ss = new ServerSocket(s_iProximaPorta++, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try
			{
				// Reading to end of stream means the latch opens only when the client closes its
				// socket.
				InputStream is = ss.accept().getInputStream();
				while (is.read() >= 0);
			}
			catch (IOException erro)
			{
				// conexao desfeita pelo cliente
			}
			// This also runs after an IOException, so a reset connection counts as closed.
			objFechado.countDown();
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}

	/** Distribuidor roteirizado numa porta nova, que responde com o retorno iRetorno. */
	public static int iniciarDistribuidorRoteirizado(final int iRetorno) throws IOException
	{
		final ServerSocket ss = new ServerSocket(s_iProximaPorta++, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Socket s = ss.accept();
					// This blocks until exactly 280 request bytes arrive. Then it sends the length
					// 20, the return code as a short and 20 zero bytes, and closes.
					new DataInputStream(s.getInputStream()).readFully(new byte[280]);
					DataOutputStream dos = new DataOutputStream(s.getOutputStream());
					dos.writeInt(20);
					dos.writeShort(iRetorno);
					dos.write(new byte[20]);
					dos.close();
				}
				catch (IOException erro)
				{
					// o cliente fechou
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}
}
