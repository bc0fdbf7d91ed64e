/*
 * Records stock movements entered on one Android screen and appends them as semicolon-separated
 * lines to a text file in the public Downloads folder. The fields are an article number, a
 * quantity, a user and two free text fields. Each of three buttons writes a record with its own
 * type code, and the first write to a new file adds a header line. The barcode button starts a
 * ZXing scan, and its result arrives in onActivityResult and fills the article number. After a
 * successful write the inputs are cleared. Write2XML builds a small XML document from the user, a
 * type and the time and appends it to a separate file.
 */
package com.example.wincemobileapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    // Properties
    private EditText user;
    private EditText textf1;
    private EditText textf2;
    private EditText artnr;
    private EditText menge;
    private CheckBox automenge;
    private Button abgang;
    private Button zugang;
    private Button inventur;
    private ImageButton barcodeartnr;
    /**
     * Name of the file inside the Downloads folder; every record is appended to this one file.
     */
    final String filenameExternal = "WINCEMobileApp.TXT";

    /**
     * Built with this activity, so the scanner's result comes back through this activity's
     * onActivityResult.
     */
    IntentIntegrator integrator = new IntentIntegrator(this);

    /**
     * Short date and time in the device's default locale, used for the Date column and the XML
     * Date element.
     */
    private final DateFormat _datetimeformatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        user = findViewById(R.id.editTextuser);
        textf1 = findViewById(R.id.editTextfeld1);
        textf2 = findViewById(R.id.editTextfeld2);
        artnr = findViewById(R.id.editTextartnr);
        menge = findViewById(R.id.editTextmenge);
        automenge = findViewById(R.id.checkBoxautomenge);
        abgang = findViewById(R.id.buttonabgang);
        zugang = findViewById(R.id.buttonzugang);
        inventur = findViewById(R.id.buttoninventur);
        barcodeartnr = findViewById(R.id.imageButtonbarcode);

        // All four views share this activity as listener; onClick tells them apart by reference
        // equality.
        abgang.setOnClickListener(this);
        zugang.setOnClickListener(this);
        inventur.setOnClickListener(this);
        barcodeartnr.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v)
    {
        // Each button writes its own type code, then clears the input unless the write failed.
        if(v==abgang){
            // An empty article number or quantity also returns true, so the inputs are cleared
            // although nothing was written.
            if (writeFileExternalStorage("101 Abgang"))
                ClearValues();
        }
        if(v==zugang){
            if (writeFileExternalStorage("201 Zugang"))
                ClearValues();
        }
        if(v==inventur){
            if (writeFileExternalStorage("301 Inventur"))
                ClearValues();
        }
        if (v==barcodeartnr) {
            // Start the barcode scanner
            integrator.setOrientationLocked(false);
            // The scan runs in a separate activity, so this returns at once and the result arrives
            // later.
            integrator.initiateScan();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returns null for request codes that do not belong to the scanner, so other activity
        // results are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
            //we have a result
            String scanContent = scanResult.getContents();
            // A cancelled scan has no contents and leaves it untouched too.
            if (scanContent != null)
                artnr.setText(scanContent);
        }
    }

    /**
     * Keeps the quantity while the checkbox is ticked, so the same quantity can be reused for the
     * next article.
     */
    public void ClearValues()
    {
        artnr.setText("");
        if(!automenge.isChecked())
            menge.setText("");
        artnr.requestFocus();  // The cursor gets set on the article number field
    }

    /**
     * Returns true when the record was appended or when there was nothing to write, and false when
     * storage is not mounted or any exception occurred.
     */
    public boolean writeFileExternalStorage(String typ)
    {
        // Check for Valid values
        if (artnr.getText().toString().isEmpty()) return true;
        if(menge.getText().toString().isEmpty()) return true;

        // Check for Storage
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, "Nothing mounted",    Toast.LENGTH_LONG).show();
            return false;
        }

        String stringdata="";

        // Locating the download folder
        Boolean needhead=false;
        File sdCard;
        if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            // With a null parent, new File(null, name) is just the bare file name, resolved
            // against the process working directory.
            sdCard = null;
        }
        File filex = new File(sdCard,filenameExternal);
        FileOutputStream fOut = null;
        try {
            // A new file gets the header line first
            if (!filex.exists()) {
                needhead=true;
            }
            filex.createNewFile();
            // Append mode keeps all earlier records.
            fOut = new FileOutputStream(filex,true);
            if (needhead)  {
                Log.d("Test", "Kopf anlegen");
                fOut.write("Type;User;Date;ArtNr;StorageLocation;Value;TextF1;TextF2\r\n".getBytes());
            } else  {
                Log.d("Test", "Kopf da");
            }
            // Example: type "201 Zugang", user "u1", article "4711", quantity "5" and empty texts
            // give "201 Zugang;u1;<date>;4711;;5;;" plus CRLF; the empty field between ArtNr and
            // Value fills the StorageLocation column, giving 8 fields to match the header.
            stringdata = typ + ";";
            stringdata += user.getText().toString() + ";";
            Calendar cal = Calendar.getInstance();
            stringdata += _datetimeformatter.format(cal.getTime()) + ";";
            stringdata += artnr.getText().toString() + ";;";
            stringdata += menge.getText().toString() + ";";
            stringdata += textf1.getText().toString() + ";";
            stringdata += textf2.getText().toString();
            stringdata += "\r\n";

            fOut.write(stringdata.getBytes());
            fOut.flush();
            fOut.close();
            return true;
        } catch (Exception e) {
            String message = e.getMessage();
            Log.e("Error0149", message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
            // Also closes the file when a write above threw.
            if (fOut != null) try { fOut.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        // Reached only after an exception was caught.
        return false;
    }

    /**
     * The document is built in memory in a StringWriter and then appended as bytes, so each call
     * adds one complete document, including its own XML declaration, to userData.XML.
     */
    public void Write2XML(String config)
    {
        FileOutputStream fOut = null;
        try {
            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File filex = new File(sdCard,"userData.XML");
            filex.createNewFile();
            fOut = new FileOutputStream(filex,true);
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // root element Start Tag
            serializer.startTag(null,"userData");

            // The three child elements are written in the fixed order User, Type, Date, and text()
            // escapes markup characters in the values.
            serializer.startTag(null,"User");
            serializer.text(user.getText().toString());
            serializer.endTag(null,"User");

            serializer.startTag(null,"Type");
            serializer.text(config);
            serializer.endTag(null,"Type");

            serializer.startTag(null,"Date");
            Calendar cal = Calendar.getInstance();
            serializer.text(_datetimeformatter.format(cal.getTime()));
            serializer.endTag(null,"Date");

            // Root Element Close Tag
            serializer.endTag(null,"userData");
            serializer.endDocument();
            // Flushes the serializer's buffered output into the StringWriter before its contents
            // are read.
            serializer.flush();
            fOut.write(writer.toString().getBytes());
            fOut.close();

        } catch (IllegalArgumentException e) {
            Toast.makeText(this, "Error 1111",    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Toast.makeText(this, "Error 1122",    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "Error 1133",    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(this, "Error 1133",    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
            // Also closes the file when the serializer or the write threw.
            if (fOut != null) try { fOut.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }
}
