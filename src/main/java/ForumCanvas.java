import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class ForumCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener {
   public static Command enterCommand = new Command("进入", Command.OK, 1);
   public static Command homeCommand = new Command("主页", Command.OK, 1);
   public static Command refreshCommand = new Command("刷新", Command.OK, 1);
   public static Command backCommand = new Command("返回游戏", Command.BACK, 1);
   Display display;
   String baseUrl = "http://10.0.0.172/javabbs/";
   String currentPath;
   public static Form form;
   public String[] labels;
   public String[] values;
   public int[] itemTypes;
   public int[] inputModes;
   public String[] paramNames;

   public ForumCanvas(Display display) {
      this.display = display;
      // The MIDlet attribute Forum-URL, where set, names the server in place of the default.
      String url = GameMidlet.instance.getAppProperty("Forum-URL");
      if(url != null) {
         this.baseUrl = url;
      }
   }

   public final void openBoard(int boardId) {
      if(form != null) {
         this.display.setCurrent(form);
      } else {
         form = new Form("手机游戏论坛");
         form.setTicker(new Ticker("页面正在加载中..."));
         form.addCommand(backCommand);
         form.addCommand(homeCommand);
         form.setCommandListener(this);
         this.display.setCurrent(form);
         this.load("java_listb.asp?BoardID=" + boardId);
      }
   }

   public final void paint(Graphics graphics) {
   }

   public final void openHome() {
      this.load("");
   }

   public final void load(String path) {
      this.currentPath = path;
      System.out.println(this.currentPath);
      if(form != null) {
         form.setTicker(new Ticker("页面正在加载中..."));
      }

      Thread thread = new Thread(this);
      thread.start();
   }

   // Percent-encodes every non-ASCII character as UTF-8; stops at the first '\0'.
   public static final String encodeUrl(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < chars.length && chars[index] != 0; ++index) {
         char ch;
         if((ch = chars[index]) < 128) {
            buffer.append(chars[index]);
         } else if(ch < 2048) {
            buffer.append("%").append(Integer.toHexString(ch >> 6 & 31 | 192));
            buffer.append("%").append(Integer.toHexString(ch & 63 | 128));
         } else if(ch < 65536) {
            buffer.append("%").append(Integer.toHexString(ch >> 12 & 15 | 224));
            buffer.append("%").append(Integer.toHexString(ch >> 6 & 63 | 128));
            buffer.append("%").append(Integer.toHexString(ch & 63 | 128));
         } else if(ch < 2097152) {
            buffer.append("%").append(Integer.toHexString(ch >> 18 & 7 | 248));
            buffer.append("%").append(Integer.toHexString(ch >> 12 & 63 | 128));
            buffer.append("%").append(Integer.toHexString(ch >> 6 & 63 | 128));
            buffer.append("%").append(Integer.toHexString(ch & 63 | 128));
         }
      }

      return buffer.toString();
   }

   // Percent-encodes a field's ASCII characters other than letters and digits, so that a space,
   // '&' or '=' stays inside its parameter; encodeUrl encodes the rest with the whole URL.
   public static final String encodeValue(String text) {
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < text.length(); ++index) {
         char ch = text.charAt(index);
         if(ch < 128 && !Character.isDigit(ch) && !Character.isLowerCase(ch) && !Character.isUpperCase(ch)) {
            buffer.append(ch < 16 ? "%0" : "%").append(Integer.toHexString(ch));
         } else {
            buffer.append(ch);
         }
      }

      return buffer.toString();
   }

   // The page is split by '|': the first field holds the item count, each following
   // one holds type, label, value, input mode and parameter name separated by BEL.
   public final void fetchPage(String url) throws IOException {
      String encodedUrl = encodeUrl(url);
      HttpConnection connection = null;
      InputStream stream = null;

      try {
         connection = (HttpConnection)Connector.open(encodedUrl);
         connection.setRequestProperty("Connection", "Close");
         connection.setRequestProperty("X-Online-Host", "203.0.113.10");
         stream = connection.openInputStream();
         int length = (int)connection.getLength();
         // Unknown length: fall back to a fixed-size buffer
         byte[] buffer = new byte[length < 0?1024:length];
         System.out.println("HTTP:" + buffer.length);
         int count = 0;
         int value;

         while((value = stream.read()) != -1) {
            if(connection.getResponseCode() != 200) {
               stream.close();
               connection.close();
               form.setTicker(new Ticker("页面加载失败！"));
               return;
            }

            buffer[count] = (byte)value;
            ++count;
            if(count >= buffer.length) {
               break;
            }
         }

         String page = GameCanvas.decodeUtf8(buffer, 0, buffer.length);
         int itemCount = parseInt(GameCanvas.getField(page, 1, "|"));
         // Every item takes at least one separator in the page
         if(itemCount < 0 || itemCount > page.length()) {
            throw new IOException("Invalid item count: " + itemCount);
         }
         this.itemTypes = new int[itemCount];
         this.labels = new String[itemCount];
         this.values = new String[itemCount];
         this.inputModes = new int[itemCount];
         this.paramNames = new String[itemCount];
         form = new Form("手机游戏论坛");
         form.addCommand(backCommand);
         form.addCommand(homeCommand);
         form.addCommand(refreshCommand);
         form.setCommandListener(this);
         this.display.setCurrent(form);

         for(int index = 0; index < itemCount; ++index) {
            String line = GameCanvas.getField(page, index + 2, "|");
            this.itemTypes[index] = parseInt(GameCanvas.getField(line, 1, "\u0007"));
            this.labels[index] = GameCanvas.getField(line, 2, "\u0007");
            this.values[index] = GameCanvas.getField(line, 3, "\u0007");
            this.inputModes[index] = parseInt(GameCanvas.getField(line, 4, "\u0007"));
            this.paramNames[index] = GameCanvas.getField(line, 5, "\u0007");
            if(this.itemTypes[index] == 1) {
               // 0 = any text, 65536 = password, 2 = numeric
               int constraints = 0;
               if(this.inputModes[index] == 0) {
                  constraints = 0;
               } else if(this.inputModes[index] == 1) {
                  constraints = 65536;
               } else if(this.inputModes[index] == 2) {
                  constraints = 2;
               }

               TextField field = new TextField(this.labels[index], this.values[index], 128, constraints);
               form.append(field);
            } else {
               StringItem stringItem = new StringItem((String)null, (index + 1) + "." + this.labels[index] + '\n');
               form.append(stringItem);
            }

            Item item = form.get(index);
            if(this.itemTypes[index] != 1 && this.values[index] != null && this.values[index].length() >= 3) {
               item.setDefaultCommand(enterCommand);
               item.setItemCommandListener(this);
            }
         }

         form.setTicker((Ticker)null);
      } catch (Exception e) {
         e.printStackTrace();
         form.setTicker(new Ticker("页面加载失败！"));
      } finally {
         if(stream != null) {
            stream.close();
         } else {
            form.setTicker(new Ticker("页面加载失败！"));
         }

         if(connection != null) {
            connection.close();
         } else {
            form.setTicker(new Ticker("页面加载失败！"));
         }

      }
   }

   public final void run() {
      try {
         this.fetchPage(this.baseUrl + this.currentPath);
      } catch (Exception e) {
      }

   }

   public final void commandAction(Command command, Item item) {
      String text = ((StringItem)item).getText();
      int index = parseInt(GameCanvas.getField(text, 1, ".")) - 1;
      if(this.inputModes[index] == 1) {
         // Submit link: append all text fields as query parameters
         String query = this.values[index] + "?";

         for(int fieldIndex = 0; fieldIndex < this.itemTypes.length; ++fieldIndex) {
            if(this.itemTypes[fieldIndex] == 1) {
               TextField field = (TextField)form.get(fieldIndex);
               if(field.getString() == null) {
                  form.setTicker(new Ticker("1各项不能为空！"));
                  return;
               }

               if(field.getString().trim().length() == 0) {
                  form.setTicker(new Ticker("2各项不能为空！"));
                  return;
               }

               query = query + this.paramNames[fieldIndex] + "=" + encodeValue(field.getString()) + '&';
            }
         }

         this.load(query);
      } else {
         this.load(this.values[index]);
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == backCommand) {
         GameCanvas.returnToGame();
      } else if(command == homeCommand) {
         this.openHome();
      } else if(command == refreshCommand) {
         this.load(this.currentPath);
      }

   }

   public static final int parseInt(String text) {
      try {
         return Integer.valueOf(text).intValue();
      } catch (Exception e) {
         return 0;
      }
   }
}
