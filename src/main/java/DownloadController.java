import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class DownloadController implements CommandListener, Runnable {
    
    private DisplayController host;
    
    public Form mainForm; // форма окна загрузки
    private TextField urlField; // поле ввода целевого URL
    private TextField savePathField; // поле ввода имени файла для сохранения
    private Gauge progressGauge; // индикатор хода загрузки
    private StringItem statusItem; // строка состояния
    private StringItem speedItem; // строка скорости

    private FileBrowser saveHelper; // редактор поля с именем файла
    
    private ChoiceGroup resumeChoice; // выбор режима загрузки
    private ChoiceGroup returnChoice; // выбор действия по завершении
    
    private Command loadCommand = new Command("Загрузить", Command.SCREEN, 1);
    private Command saveCommand = new Command("Сохранить в ...", Command.SCREEN, 2);    
    private Command infoCommand = new Command("Инфо о ссылке", Command.SCREEN, 3);    
    private Command browserCommand = new Command("Браузер", Command.BACK, 4);    
 
    private Form progressForm; // форма окна прогресса    
    private Command stopCommand; // команда остановки загрузки

    private Form messageForm; // форма окна сообщений
    private StringItem messageItem; // текст сообщения
    private Command okCommand; // команда закрытия окна сообщений    

    private Thread workerThread; // рабочий поток

    private File file; // объект файла
    private int fileHandle; // дескриптор файла

    private HttpConnection connection; // объект соединения с сервером
        
    private InputStream inputStream; // объект потока данных с сервера

    private String httpMethod; // метод HTTP запроса
    
    private String url;
    private String savePath;

    private boolean active;
    private boolean resumeDownload;
    private boolean returnToBrowser;
    
    private int responseCode; // HTTP код ответа
    
    private boolean cancelled; // флаг отмены закачки: установлен в true по команде stopCommand

    private int bufferPos; // текущая позиция для записи в буфер данных
    private int blockCount; // переменная для подсчета размера блоков при расчете битрейта
    
    private String pendingUrl;
    
    public DownloadController(DisplayController host) {
        this.host = host;
        
        mainForm = new Form("Загрузить");
        saveHelper=new FileBrowser(host, mainForm);
        
        resumeChoice=new ChoiceGroup("Режим загрузки", Choice.MULTIPLE);
        resumeChoice.append("Докачать прерванную", null);
        returnChoice=new ChoiceGroup("После окончания загрузки", Choice.MULTIPLE);
        returnChoice.append("Вернуться в браузер", null);
        urlField=new TextField("URL:", "", 255, TextField.URL);
        savePathField=new TextField("Сохранить как:", saveHelper.rootPath, 255, TextField.ANY);

        mainForm.addCommand(loadCommand);
        mainForm.addCommand(saveCommand);
        mainForm.addCommand(infoCommand);
        mainForm.addCommand(browserCommand);
        mainForm.append(urlField); 
        mainForm.append(savePathField);
        mainForm.append(resumeChoice);
        mainForm.append(returnChoice);        
        mainForm.setCommandListener(this); // назначаем обработчик commandAction
        
        active=true;        
        resumeDownload=false;
        returnToBrowser=true;        
        
        progressForm = new Form("Загрузка");
        progressGauge = new Gauge("Соединение с сервером", false, 9, Gauge.CONTINUOUS_IDLE);
        statusItem = new StringItem("" ,"");
        speedItem = new StringItem("" , "");
        stopCommand = new Command("Стоп", Command.SCREEN, 1); 
        progressForm.addCommand(stopCommand);
        progressForm.append(progressGauge);
        progressForm.append(statusItem);
        progressForm.append(speedItem);
        progressForm.setCommandListener(this);
        
        //creating the message form objects
        messageForm = new Form("Сообщение");
        okCommand = new Command("OK", Command.OK, 1);
        messageItem = new StringItem("" ,""); // the status or error text is shown here (see showMessage())
        messageForm.addCommand(okCommand);
        messageForm.append(messageItem);
        messageForm.setCommandListener(this);
    }        

    public final void showUrlForm() {
        // The save path keeps the directory already typed and replaces the file name with the one
        // taken from the URL.
        url=getPendingUrl();        
        urlField.setString(url);
        savePathField.setString(new StringBuffer().append(FileBrowser.getDirectory(savePathField.getString())).append(FileBrowser.getFileName(url)).toString());
        this.returnChoice.setSelectedIndex(0, this.returnToBrowser);
        host.showScreen(mainForm);        
    }        
    
    public final void setPendingUrl(String pendingUrl)
    {
        this.pendingUrl=pendingUrl;
    }

    public final String getPendingUrl()
    {
        return this.pendingUrl;
    }    
    
    // метод запускает загрузку
    public final void startDownload(String url_, String savePath_, boolean restart_, boolean resume_, boolean returnToBrowser_){
        this.active=true;
        
        this.url=url_;
        this.savePath=savePath_;
        this.resumeDownload=resume_;
        this.returnToBrowser=returnToBrowser_;
        
        host.showScreen(progressForm);
        
        // starting the worker thread
        workerThread = new Thread(this);
        workerThread.start();
    }
    
    /**
     * Worker thread body: clears the cancel flag, then downloads with the fields set by
     * startDownload.
     */
    public final void run()
    {
        try {
            clearCancelled(); // сбрасываем флаг отмены
            if (active) downloadFile(this.url, this.savePath, this.resumeDownload, this.returnToBrowser);
        } catch (Exception e) {
            System.out.println(e);
        }        
    }

    public final void clearCancelled()
    {
        cancelled=false;
    }
    
    public final void cancel()
    {
        cancelled=true;
    }    
    
    public final void downloadFile(String url_, String savePath, boolean resumeDownload, boolean returnToBrowser)
      throws Exception {
    String sizeText;
    int savedKb;
    int ch; // переменная для хранения текущего байта данных

    int completeSize; // размер файла на сервере
    int percent; // процент загрузки
    long remTime; // расчетное время до окончания загрузки
    int speed; // переменная для хранения скорости загрузки 
    int remSec; // расчетные секунды до окончания загрузки
    int remMin; // расчетные минуты до окончания загрузки

    // инициализация переменных для замера загружаемых в секунду байтов
    long startTime;
    long elapsed;

    initProgress("Загрузка", "Соединение с сервером", "", "", 0);

    try {
        // открываем файл, в который будет сохраняться загрузка
        file=new File();
        fileHandle=file.open(savePath);

        int fileSize = 0;
        
        if (fileHandle < 0) throw new Exception("Ошибка открытия файла: "+savePath);

        connection = (HttpConnection)Connector.open(url_);

        if (resumeDownload)
        {
            // получаем текущий размер файла и устанавливаем позицию чтения-записи при закачке
            fileSize=file.length(fileHandle);
            // Seek before writing so resumed data is appended after the existing bytes.
            file.seek(fileHandle,fileSize);
            // добавляем заголовок Range в запрос на закачку
            connection.setRequestProperty("Range", "bytes="+fileSize+"-");
            // проверяем поддерживает ли сервер закачку
            String rangeCheckHeader = connection.getHeaderField("Accept-Ranges");
            // Only a non-empty partial file needs ranges; an empty one is downloaded in full.
            if ((rangeCheckHeader==null || rangeCheckHeader.toUpperCase().equals("NONE")) && fileSize>0) throw new IOException("Сервер не поддерживает докачивания");
        }

        // посылаем запрос серверу
        responseCode = connection.getResponseCode();
        // Only 200 and 206 are accepted; any other code ends the download with a message.
        if (!(responseCode==HttpConnection.HTTP_OK || responseCode==HttpConnection.HTTP_PARTIAL))
        {
          // если код ответа - не ОК и не ЧастичнОК, прекращаем выполнение метода и выбрасываем Exception
          throw new Exception("HTTP "+responseCode+": "+connection.getResponseMessage());
        }

        // если докачка не выбрана, удаляем файл и начинаем загрузку сначала
        if (!resumeDownload)
        {
            file.close(fileHandle);
            File.delete(savePath);
            fileHandle=file.open(savePath);
        }

        completeSize = (int)connection.getLength();
        // A 206 answer's length is only the rest after the bytes already saved.
        if (responseCode==HttpConnection.HTTP_PARTIAL && completeSize>0) completeSize+=fileSize;
        // Downloads when the file is empty, or when the server reports a length longer than the
        // file. A resumed file with unknown length (-1) or already full length writes nothing.
        if (fileSize==0 || completeSize>0 && fileSize<completeSize) // загрузка идёт только для пустого файла или для файла короче, чем на сервере
        {
            // инициализация замера скорости
            speed=0; startTime=System.currentTimeMillis();

            // отображаем размер файла
            if (completeSize>0)
            {
                sizeText="Размер: "+(completeSize/1024)+"Kb";
                initProgress("Сохранение", sizeText, "Осталось: ?", "Скорость: ?", completeSize/1024);
            }
            else
            {
                sizeText="Размер: ?";
                initProgress("Сохранение", sizeText, "Скорость: ?", "", 0);
            }            

            inputStream = connection.openInputStream();
            blockCount=0;

            // отображаем ход загрузки в progressForm
            byte[] data = new byte [1024];
            bufferPos=0; // текущая позиция для записи в буфер data
            // Reads one byte at a time into a 1024-byte buffer, which is written to the file and
            // progress updated each time it fills.
            while((ch = inputStream.read()) != -1)
            {
                data[bufferPos] = (byte) ch;
                bufferPos++;

                if (bufferPos == data.length)
                {
                    file.write(fileHandle, data, 0, bufferPos); // записываем сохраненные в data данные в файл
                    // Kilobytes so far: bytes already in the file plus this buffer, in whole Kb,
                    // plus one per block written earlier. Example: fileSize 2048, bufferPos 1024,
                    // blockCount 2 gives 3+2 = 5.
                    savedKb=(fileSize+bufferPos)/1024+blockCount;

                    // скорость загрузки: принятые байты * 1000 / прошедшие миллисекунды
                    elapsed=System.currentTimeMillis()-startTime;
                    // Bytes per second from elapsed milliseconds: blockCount full 1024-byte blocks
                    // plus bufferPos bytes, times 1000. Example: 3 blocks plus 1024 bytes in 2000
                    // ms gives 4096000/2000 = 2048 B/s. Skipped while no millisecond has passed,
                    // to avoid dividing by zero.
                    if (elapsed!=0) speed=(int)(((long)blockCount*1000*1024+(long)bufferPos*1000)/elapsed);

                    bufferPos = 0; // устанавливаем буферПозицию на нуль
                    blockCount++;
                    if (completeSize/1024>0)
                    {
                        // Guarded by the check above, so the divisor is at least 1.
                        percent=(savedKb*100)/(completeSize/1024);
                        // Seconds left: remaining Kb times 1024 divided by bytes per second; zero
                        // until a speed is known. Example: 100 Kb left at 2048 B/s gives 50 s.
                        remTime=(speed>0) ? (1024*(completeSize/1024-savedKb))/speed : 0;
                        // Seconds are padded to two digits when shown, so 65 s reads "1:05".
                        remMin=(int)remTime/60; remSec=(int)remTime%60;

                        updateProgress(
                            "Сохранение "+percent+"%",
                            savedKb+"Kb/"+(completeSize/1024)+"Kb",
                            "Осталось: "+remMin+":"+((remSec>=10)?"":"0")+remSec,
                            "Скорость: "+speed+" B/s",
                            savedKb);
                    }
                    else updateProgress("Сохранение", savedKb+"Kb", "Скорость: "+speed+" B/s", "", 0);
                } // if (bufferPos == data.length)
                // Cancel is checked once per byte, so Stop ends the loop within one byte; the
                // partial buffer is still written below.
                if (cancelled) break; // выходим из цикла приёма файла из сети, если пользователь нажал отмену        
            } // while cycle end

            // записываем оставшиеся данные в файл
            if (bufferPos>0) file.write(fileHandle, data, 0, bufferPos);
        }

        if (!cancelled && !returnToBrowser) showMessage("Загрузка","Загрузка завершена успешно");
        
        // On success goes back to the browser through the same handler as the Browser command.
        if (!cancelled && returnToBrowser) commandAction(browserCommand,progressForm);
    }
    catch (Exception e)
    {
      showMessage("Ошибка", e.getMessage());
      // Marks the run as cancelled so nothing after the error treats the download as finished.
      cancelled=true;
    }
    finally
    {
      // Always closes the file, connection and stream, success or failure.
      closeResources();
    }

  }

    // метод получения главной информации о ссылке
    public final String fetchPageInfo(String link)
    {
        String info;

        try
        {
          connection = (HttpConnection)Connector.open(link);

          info =
            "URL: "
            +link+"\n\n"+"Date: "
            +new Date(connection.getDate())+"\n\n"
            +"Last Modified: "
            +new Date(connection.getLastModified())+"\n\n"
            +"Expiration: "
            +new Date(connection.getExpiration())+"\n\n"
            +"Protocol: "
            +connection.getProtocol()+"\n\n"
            +"Request Method: "
            +connection.getRequestMethod()+"\n\n"
            +"Response Message: "
            +connection.getResponseMessage()+"\n\n"
            +"Response Code: "
            +connection.getResponseCode()+"\n\n"
            +"Length: "
            +(int)connection.getLength();
        }
        catch (Exception e)
        {
          info = "Ошибка: "+e.getMessage();
        }
        finally
        {
          closeResources();
        }

        return info;
    }

    /**
     * Each resource is closed in its own try so one failure does not stop the rest; the HTTP
     * method is also reset to GET.
     */
    public final void closeResources()
    {
        setHttpMethod("GET");
        
        try
        {
            if (file!=null) file.close(fileHandle); // check that the object exists
        }
        catch (Exception e)
        {
            System.out.println(e);
        }

        try
        {
            if (connection!=null) connection.close(); // check that the object exists
        }
        catch (Exception e)
        {
            System.out.println(e);
        }

        try
        {
            if (inputStream!=null) inputStream.close(); // check that the object exists
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
   
    }
    
    /**
     * Any value other than POST becomes GET.
     */
    public final void setHttpMethod(String httpMethod)
    {
        this.httpMethod = httpMethod;
        if (!this.httpMethod.equals(HttpConnection.POST)) this.httpMethod = HttpConnection.GET;
    }
    
    public final void initProgress(String form_title, String header_label, String string_text, String speed_text, int total)
    {
        progressForm.setTitle(form_title); // изменяем заголовок окна прогресса
        progressGauge.setLabel(header_label); // изменяем заголовок progressGauge
        statusItem.setText(string_text+"\n"); // изменяем текст string'а
        speedItem.setText(speed_text); // инициализация строки скорости    
        
        // The gauge maximum is in Kb; with an unknown size it is set to 1 so it is never zero.
        if (total>0) progressGauge.setMaxValue(total); // устанавливается количество килобайтов, соответствующее заполненности progressGauge
        else progressGauge.setMaxValue(1);
        progressGauge.setValue(0);
    }
    
    public final void updateProgress(String form_title,String header_label,String string_text,String speed_text, int index)
    {
        progressForm.setTitle(form_title); // изменяем заголовок progressForm
        progressGauge.setLabel(header_label);
        statusItem.setText(string_text);
        statusItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        speedItem.setText(speed_text); // скорость
        speedItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        progressGauge.setValue(index); // индикатор прогресса        
    }

    // метод вывода сообщений
    public final void showMessage(String left_header, String message_text)
    {
        messageItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        messageForm.setTitle(left_header); // изменяем заголовок формы-сообщения о статусе
        messageItem.setText(message_text); // изменяем текст сообщения о статусе
        host.showScreen(messageForm);
    }    
    
    public final void commandAction(Command type, Displayable d)
    {
        if (type==this.loadCommand)
        {
            this.url=urlField.getString();
            this.savePath=savePathField.getString();
            startDownload(url, savePath, false, resumeChoice.isSelected(0), returnChoice.isSelected(0));
        }

        else if (type==this.saveCommand)
        {
            saveHelper.openFieldEditor(savePathField, true);
        }

        else if (type==this.infoCommand)
        {
            showMessage("URL инфо", fetchPageInfo(urlField.getString())); // вывод информации о ссылке    
        }    

        // обработчик закрытия окна сообщений
        else if (type==this.okCommand)
        {
            // Closing the message also releases any resources still open.
            closeResources();
            host.showScreen(null);
        }
        // обработчик остановки рабочего потока загрузки
        else if (type==this.stopCommand)
        {
            // Only sets the flag; the worker thread sees it in the read loop and stops there.
            cancel();
            host.showScreen(null);
        }
        else if (type==this.browserCommand) host.showScreen(host.currentScreen);
                    
    }
    
}
