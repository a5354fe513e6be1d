/*
 * Drives a NetworkClient2 from the console. It sets a member uid and nickname, then reads one line
 * whose text replaces that uid. Each later line is treated as a short command, and the value
 * returned by the matching client call is printed. A line that matches no command is passed as
 * typed to sendRawData. The static methods print the values they receive behind a fixed label and
 * return true.
 */
package com.ValteVik.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * NetworkClient2 를 콘솔 입력으로 시험하는 클래스.
 * 콜백 메서드들은 받은 값을 출력하고 true 를 리턴한다.
 */
public class TestUnit {
	
    public static void main(String[] args) throws Exception {
    	try{
    		
    		NetworkClient2 networkClient = new NetworkClient2();

    		// The "64" uid only lasts until the first console line is read after the prompt below,
    		// which overwrites it.
    		networkClient.setMemberUid("64");
    		networkClient.setNickname("테스터");
            
    		
            InputStreamReader isr = new InputStreamReader(System.in);
            BufferedReader br = new BufferedReader(isr);

            String origMsg = null;
            
            System.out.println("input memberUid :");
            origMsg = br.readLine();
            networkClient.setMemberUid(origMsg);
            
            while (true) {
            	// readLine returns null at end of input, such as a closed pipe or an end-of-file
            	// keystroke, and that is the only way out of the loop.
            	origMsg = br.readLine();
                if( origMsg == null ) {
                    break;
                }else if( "cl".equals(origMsg) ){
                    // cl and cf differ only in the one-letter argument given to connectServer; ey
                    // and en differ the same way for endGame.
                    System.out.println( networkClient.connectServer("L") );
                }else if( "cf".equals(origMsg) ){
                    System.out.println( networkClient.connectServer("F") );
                }else if( "r".equals(origMsg) ){
                	System.out.println( networkClient.readyGame() );                
                }else if( "s".equals(origMsg) ){
                	// Sends a fixed sample payload encoded with the platform default charset,
                	// since getBytes is called without one.
                	System.out.println( networkClient.sendData("asdf asdf asdf asdf asdf 1234 1234 1234 1234 1234".getBytes()) );                
                }else if( "ey".equals(origMsg) ){
                	System.out.println( networkClient.endGame("Y") );                
                }else if( "en".equals(origMsg) ){
                	System.out.println( networkClient.endGame("N") );                
                }else if( "d".equals(origMsg) ){
                	System.out.println( networkClient.disconnectServer() );                
                }else if( "i".equals(origMsg) ){
                	System.out.println( networkClient.info() );                
                }else if( "l".equals(origMsg) ){
                	System.out.println( networkClient.list() );                
                }else if( "h".equals(origMsg) ){
                	System.out.println( networkClient.help() );                
                }else{
                	// Any other line, including an empty one, is handed to sendRawData unchanged.
                	System.out.println( networkClient.sendRawData(origMsg) );                
                }           
            }
    	
		} catch (Exception e) {
			// An exception from the client or the reader ends the session here, after its stack
			// trace is printed.
			e.printStackTrace();
		}
    }

    public static boolean matchGame(String id, String profileImage, String grade, String rating, String win, String lose, String recent, String exType) {
    	System.out.println("MATCH: id=[" + id + "], profileImage=[" + profileImage + "], grade=[" + grade + "], rating=[" + rating + "], win=[" + win + "], lose=[" + lose + "], recent=[" + recent + "], exType=[" + exType + "]");

		return true;
    }

    public static boolean startGame() {
    	System.out.println("START!");
    	
		return true;
    }

    public static boolean receiveData(String data) {
    	System.out.println("RECV " + data);
    	
		return true;
    }

    public static boolean resultGame(String result, String grade, String rating, String win, String lose, String recent, String rune) {
    	System.out.println("RESULT: grade=[" + grade + "], rating=[" + rating + "], win=[" + win + "], lose=[" + lose + "], recent=[" + recent + "], rune=[" + rune + "]");
    	
		return true;
    }

    public static boolean exitServer() {
    	System.out.println("EXIT");
    	
		return true;
    }

    public static boolean receiveException(String errorCode) {
    	System.out.println("EXCEPTION " + errorCode);
    	
		return true;
    }
    
}
