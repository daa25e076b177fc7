/*
 * Runs a request and reply exchange with a server over a TCP socket, with all text encoded as
 * big-endian UTF-16 without a byte-order mark. Connecting opens the socket and at once reads a
 * two-byte start flag, so each constructor blocks until the server sends it. Each fetch frames a
 * command with its byte length, sends it, then reads a reply made of a one-character flag, a
 * decimal length line and the data, which it gathers in resultString_. get and getWithFlag wrap
 * fetch and hand out the result only for flags 0 and 2, while BYE closes the connection.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.StringTokenizer;

//ソケット経由でサーバとコマンドをやりとりする接続クラスです

public class DandDConnector {
    private Socket sock;//接続用ソケット
    private int portNumber_ = 11009;//デフォルトのポート番号
    private String Error_;//エラー
    private BufferedInputStream bis;//データ受信用ストリーム
    private BufferedOutputStream bos;//データ発信用ストリーム
    public int execFlag_ = -1;//受信データの中の実行フラグ
    public boolean sockFlag_ = false;//ソケットがつながっているかどうかフラグ
    public String resultString_ = "";//受信した結果文字列
    private int state = 0;//送受信の状態
    /**
     * Every char is two bytes with no BOM, so each byte count in this protocol is the character
     * count times two.
     */
    private static final String DEFAULT_ENCODING = "UnicodeBigUnmarked";
    protected boolean stdio = false;

    public DandDConnector(String hostname) throws IOException {
	//ホスト名のみ指定のコンストラクタ
	_createConnection(hostname, bis, bos);//ソケット部分を作る
    }

    public DandDConnector(String hostname, int port) throws IOException {
	//ホスト名+ポ－ト番号のコンストラクタ
	//リスナーが待ち受けているポート番号を指定するコンストラクタ
	portNumber_ = port;
	_createConnection(hostname, bis, bos);
    }

    public DandDConnector(String host, boolean stdio) throws IOException {
	_createConnection(host, bis, bos);
	// stdio is set only after the connection and start flag have been read, so debug printing
	// covers later calls only.
	this.stdio = stdio;
    }
	//ソケットの通信モノ
    private void _createConnection(String hostname, BufferedInputStream bis, BufferedOutputStream bos
						    )throws IOException ,SecurityException {
		//ソケットをストリームを使用して作る
		sock = new Socket(hostname,portNumber_);//ソケットの作成
		sockFlag_ = true;
		bis = new BufferedInputStream(new DataInputStream(sock.getInputStream()));//受信用ストリーム
		bos = new BufferedOutputStream(new DataOutputStream(sock.getOutputStream()));//送信用ストリーム
		// The parameters only hold the new streams; copying them into the fields is what lets
		// fetch and closeConnection use them.
		this.bis = bis;
		this.bos = bos;
		getStartFlag();
    }//_createConnection

    //接続直後にサーバから送られる2バイトのフラグを読み取るメソッド
    public void getStartFlag() throws IOException {
	byte[] getBuf = new byte[2];
	bis.read(getBuf);
	// The two bytes decode to a single character, which must be a decimal digit or parseInt throws
	// NumberFormatException.
	execFlag_ = Integer.parseInt(new String(getBuf,0,2, DEFAULT_ENCODING));
    }//getStartFlag()

    public boolean fetch(String strTmp) throws IOException {
	if(stdio)
	    System.out.println("これから送るのは : " + strTmp);
	//送る文字列の末尾に改行文字をつけます
	strTmp += "\n";
	// A put(path) command is replaced by the file's text: its lines are read as UTF-16, joined
	// with single spaces and trimmed, and the text is prefixed with its byte length, so a
	// 5-character text gives doc=loadDocument()10.
	if(strTmp.startsWith("put(")) {
	    StringTokenizer st = new StringTokenizer(strTmp,"()");
	    st.nextToken();
	    FileInputStream fis = new FileInputStream (new File(st.nextToken()));
	    BufferedReader br = new BufferedReader (new InputStreamReader(fis,"UTF-16"));
	    String str = br.readLine();
	    StringBuffer sb = new StringBuffer();
	    while(str != null){
		sb.append(str + " ");
		str = br.readLine();
	    }
	    fis.close();
	    br.close();
	    str = new String(sb);
	    str = str.trim();
	    long length = str.length() * 2;
	    strTmp = "doc=loadDocument()" + String.valueOf(length) + "\n" +
		str + "\n";
	    if(stdio)
		System.out.println(strTmp);
	}
	// addCount wraps the whole command, trailing newline included, so sending ls puts 6\nls\n on
	// the wire.
	byte[] oBuf = addCount(strTmp).getBytes(DEFAULT_ENCODING);
	bos.write(oBuf);
	bos.flush();
	state = 1;
	// The newline was already appended, so only the exact command BYE closes the connection.
	if(strTmp.equals("BYE\n")) {//切断コマンドならば接続を閉じる
	    closeConnection();
	    return true;
	}
	int iLen = 0;
	byte[] buf = new byte[1024];
	if(sockFlag_) {
	    iLen = bis.read(buf);
	    state = 2;
	    if(stdio)
		System.out.println(iLen);
	    // Cutting the count to an even number keeps getDataLength from decoding half a character;
	    // any odd byte left over is carried forward below.
	    int dataLength = getDataLength(buf,iLen - iLen % 2/*文字列のデータを入れないとわからないから*/);
	    if(stdio)
		System.out.println("dataLength :" + String.valueOf(dataLength));
	    String sTmp = String.valueOf(dataLength);
	    int lenLength = sTmp.length();
	    // For example, a length of 2000 has 4 digits, so lenLength is 4 + 8 = 12. If the first
	    // read got 1024 bytes, 988 bytes are still to come.
	    lenLength = 4 + (lenLength*2);//フラグと改行の4バイト + 長さ文字列(1文字2バイト)
	    if(stdio)
		System.out.println("unDataLength :" + String.valueOf(lenLength));
	    int readLength = iLen;//読みだし記録
	    // A reply that fitted in the first read is already complete in resultString_, and flag 1
	    // replies are never read further.
	    if(dataLength + lenLength > readLength && execFlag_ != 1) {
		if(stdio)
		    System.out.println("後必要なバッファは :" + String.valueOf(dataLength + lenLength - readLength));
		int allRead = dataLength + lenLength - readLength;
		byte[] newBuf = new byte[Math.min(allRead, buf.length)];
		int readCount = 0;
		ByteArrayOutputStream rest = new ByteArrayOutputStream();//2バイト文字が読み出しの境目で切れても、まとめて文字列にします
		// Any odd trailing byte from the first read goes first, so it rejoins its partner byte
		// from the next read.
		rest.write(buf, readLength - readLength % 2, readLength % 2);
		while (readCount < allRead) {
		    // Each read is capped at the bytes still owed, so bytes belonging to a later reply are
		    // not taken.
		    iLen =  bis.read(newBuf, 0, Math.min(newBuf.length, allRead - readCount));
		    readCount+=iLen;
		    if(stdio) {
			System.out.println(iLen);
			System.out.println("残り :" + new String(newBuf,0,iLen,DEFAULT_ENCODING));
		    }
			rest.write(newBuf,0,iLen);
		}
		resultString_ += rest.toString(DEFAULT_ENCODING);
	    }
	}
	if(stdio)
	    System.out.println("結果 : " + resultString_);
	state = 0;
    return true;
    }//fetch()

	//受信バッファからフラグとデータ長を読み取り、データ部分を resultString_ に入れます
	//フラグが1のときは0を返します
    public int getDataLength(byte[] buf,int length) throws UnsupportedEncodingException {
	if(stdio)
	    System.out.println("読み出した長さ:" + String.valueOf(length));
	// This replaces the flag kept from the previous reply or from the start flag.
	execFlag_ = Integer.parseInt(new String(buf,0,2,DEFAULT_ENCODING));
	if(stdio)
	    System.out.println("Execute Flag : " + String.valueOf(execFlag_));
	resultString_ = "";//バッファを初期化
	if(execFlag_ != 1 ){//エラー部分はスルー
	    String sTmp = new String(buf,2,length - 2,DEFAULT_ENCODING);
	    StringTokenizer tokenizer = new StringTokenizer(sTmp,"\n");
	    int iTmp = Integer.parseInt(tokenizer.nextToken());//まずは次の出力部分の長さを読む

	    if(stdio) {
		System.out.print("データの長さ : ");
		System.out.println(iTmp);
	    }

	    // The data after the length line that has already arrived becomes the start of the result,
	    // and fetch appends the rest.
	    resultString_ = sTmp.substring(sTmp.indexOf("\n") + 1);
	    return iTmp;
	}
	else return 0;
    }//getDataLength()

    public void closeConnection() throws IOException {
    //まずは入出力ストリームをcloseします。
	bis.close();
	bos.close();
	sock.close();
    }//closeConnection()

    public String[] getWithFlag(String str) throws IOException {//フラグ付きでゲットします・・・
	String[] sTmp = new String[2];
	//fetchやっていきます じゃないとゲットするデータがありません
	fetch(str);
    sTmp[0] = String.valueOf(execFlag_);//フラグを設定
    // For other flags the data is dropped, but the flag is still returned in the first element.
    if(execFlag_ == 0 || execFlag_ == 2)
	sTmp[1] = resultString_;
    else sTmp[1] = "";
    return sTmp;
    }//getWithFlag()

    public String get(String str) throws IOException {
    fetch(str);
    if(execFlag_ == 0 || execFlag_ == 2)
	return resultString_;
    else return "";
    }//get()

    //メッセージを送るためのデータを作るメソッドです
    //コマンドのバイト長(文字数*2) + \n + コマンドそのもの
    public String addCount(String str) {
	// The count is in UTF-16 bytes, not characters.
	String sTmp = String.valueOf((str.length() * 2));
	sTmp = sTmp + "\n" + str;
	return sTmp;
    }//addCount()

    public String getAddress() {
	return sock.getInetAddress().getHostName();
    }//getAddress()
    public boolean isClosed() {
	return sock.isClosed();
    }
}
