package pl.renrovel.jatrax_kt_mobile.helpers;

import android.content.Context;
import android.database.Cursor;

import app.ui.ChatMessageItem;
import app.ui.CounterLists;
import app.ui.DialogHelper;
import app.ui.DismissListener;
import app.ui.FileSortComparator;
import app.ui.ItemClickHandler;
import app.ui.LogFiles;
import app.ui.MessageListAdapter;
import app.ui.Recipient;
import app.ui.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class Messages_helper{

    /**
     * Used to build the adapter, the dialog and the close button label.
     */
    public final android.content.Context context;

    /*
     * Metoda pobiera z tabeli "chatMsgs" wiadomości spełniające warunek
     * "direction = 0 AND readed = 1"
     * i zwraca je pogrupowane jako obiekt klasy CounterLists
     */
    public static CounterLists readCounters(){

        //utworzenie obiektu klasy przechowującej listy licznika wiadomości
        final CounterLists counters = new CounterLists();

        //ustawienie kolumn dla kwerendy
        String[] columns = {"receiver_timestamp", "senderId", "recipientId", "data_type", "message_id"};
        String selection = "direction = ? AND readed = ?";
        // Selects incoming messages (direction 0) that are marked read (1), in the same order as
        // the placeholders above.
        String[] selArgs = {String.valueOf(0), String.valueOf(1)};
        // Ascending order means each list holds items from oldest to newest timestamp.
        String order = "receiver_timestamp ASC";

        /*
         * Pobranie z bazy danych wiadomości z direction = 0 i readed = 1
         */
        try (final Cursor cursor = DatabaseHelper.InstanceHolder.instance.query("chatMsgs", columns, selection, selArgs, order)) {

            /*
             * w przypadku, gdy obiekt Cursor nie jest pusty, sprawdzane jest, czy zawiera
             * on wiadomości (pobrane z bazy danych)
             */
            if (null != cursor){
                if (cursor.moveToFirst()){
                    if (cursor.getCount() > 0){

                        //obiekt przechowyjący wiadomość
                        ChatMessageItem counterItem;

                        try {

                            //dopóki nie przeczytane zostaną wszystkie wiadomości
                            while (!cursor.isAfterLast()){

                                counterItem = new ChatMessageItem(
                                        //czas i data otrzymania wiadomości
                                        cursor.getLong(cursor.getColumnIndex("receiver_timestamp")),
                                        //identyfikator nadawcy
                                        cursor.getString(cursor.getColumnIndex("senderId")),
                                        //identyfikator odbiorcy
                                        cursor.getString(cursor.getColumnIndex("recipientId")),
                                        //unikalny identyfikator wiadomości
                                        cursor.getString(cursor.getColumnIndex("message_id")));

                                //jeśli odczytany element ma wartość 3...
                                if (cursor.getInt(cursor.getColumnIndex("data_type")) == 3){
                                    counters.getOrdersCounterList().add(counterItem);
                                } else {
                                    counters.getMessagesCounterList().add(counterItem);
                                }

                                // Every row also goes into the full list, so its size equals the
                                // type 3 list plus the other list.
                                counters
                                    .getAllCounterList()
                                        //dodanie obiektu do listy licznika wiadomości
                                        .add(counterItem);

                                cursor.moveToNext();
                            }
                        } catch (IllegalStateException e){
                            LogFiles.logMessage("(readCounters) ", e);
                        }
                    }
                }
            }
        }

        //zwrócenie obiektu
        return counters;
    }

    /*
     * liczniki wiadomości: według nadawcy oraz dla klucza "all"
     */
    public static final class AboutFragment{
        /**
         * Keyed by sender id. Filled by collectEntries.
         */
        public HashMap<String, ChatMessageItem> contactEntries = new HashMap<>();
        public HashMap<String, ChatMessageItem> allEntries = new HashMap<>();
    }

    /**
     * Zlicza wiadomości z globalnej listy liczników, grupując je według nadawcy.
     * Wpisy z nadawcą "all" trafiają do osobnej mapy.
     *
     * @return obiekt z mapami liczników
     */
    public final AboutFragment collectEntries(){
        final Messages_helper.AboutFragment result = new Messages_helper.AboutFragment();
        ChatMessageItem receiversItem;
        //przejście po wszystkich elementach listy wiadomości
        for (final ChatMessageItem messager : AtraxKT.counters.getAllCounterList()){
            //pobranie elementu o id nadawcy aktualnej wiadomości
            receiversItem = ("all".equals(messager.getSenderId()) ? result.allEntries : result.contactEntries)
                    .get(messager.getSenderId());
            /*
             * jeśli dla danego nadawcy nie ma jeszcze elementu, utwórz nowy
             */
            if (null == receiversItem){
                receiversItem = new ChatMessageItem(messager.getTimestamp(), messager.getSenderId(), messager.getRecipientId(), messager.getMessageId());
            }
            /*
             * zwiększenie licznika wiadomości nadawcy
             */
            receiversItem.setCount(receiversItem.getCount() + 1);

            //jeśli wiadomość ma większą wartość znacznika czasowego niż element obecny
            if (receiversItem.getTimestamp() < messager.getTimestamp()){
                //zastąp wartość znacznika czasowego
                receiversItem.setTimestamp(messager.getTimestamp());
            }

            // The entry is put back after counting because a freshly created entry is not in
            // either map yet; without this put, a sender's count would stay at one increment.
            if ("all".equals(messager.getSenderId())){
                result.allEntries.put(receiversItem.getSenderId(), receiversItem);
            } else {
                result.contactEntries.put(receiversItem.getSenderId(), receiversItem);
            }
        }
        return result;
    }

    public final Recipient findFirstMatch(List<Recipient> data, AboutFragment aboutFragment){
        if (null != data){
            for (Recipient entry : data){
                if (null != entry.getId()){
                    // Only contactEntries is checked, so a sender counted under "all" alone never
                    // matches. aboutFragment must not be null.
                    if (null != aboutFragment.contactEntries.get(entry.getId())){
                        return entry;
                    }
                }
            }
        }
        // Reached when data is null or no entry matches. Otherwise the first match in list order
        // is returned.
        return null;
    }

    /**
     * Uzupełnia wpisy o liczniki wiadomości i wyświetla okno z listą wpisów,
     * dla których istnieją wiadomości
     *
     * @param data lista wpisów do wyświetlenia
     */
    public final void showContactsDialog(List<Recipient> data, AboutFragment about,
                                    SelectionListener onSelectionListener, Runnable onDAlogDismissed){

        if (null != data){

            //wpis zbiorczy dla klucza "all"
            ChatMessageItem filterRecord = about.allEntries.get("all");

            //utworzenie listy na podstawie list odczytanych z bazy
            List<Recipient> messageList = new ArrayList<>();
            for (Recipient entry : data){

                //pominięcie wpisów bez identyfikatora nadawcy
                if (entry.getId() == null) {
                    continue;
                }

                //wyzerowanie licznika wiadomości wpisu
                entry.setCount(0);

                //jeśli wpis zbiorczy istnieje, przyjmij jego liczbę wiadomości
                if (filterRecord != null) {
                    // The "all" count is added to every listed entry. For example, "all" with 2
                    // and the sender with 5 gives 7.
                    entry.setCount(filterRecord.getCount());
                }

                //pobranie licznika nadawcy (po identyfikatorze nadawcy)
                ChatMessageItem senderRecord = about.contactEntries.get(entry.getId());

                //jeśli nadawca istnieje w pamięci...
                if (senderRecord != null) {
                    
                    //to dodaj liczbę jego wiadomości i ustaw znacznik czasowy
                    entry.setCount(entry.getCount() + senderRecord.getCount());
                    entry.setTimestamp(senderRecord.getTimestamp());

                    //i dodaj ten rekord do generowanej listy
                    messageList.add(entry);
                }
            }
            // With no matching entries no dialog is shown, so onDAlogDismissed is not run.
            if (messageList.size() != 0) {

                Collections.sort(messageList, FileSortComparator.TIME_ORDER);

                //Utworzenie adaptera zawartości okna i pokazanie wiadomości dla kontaktów z listy
                MessageListAdapter adapter = new MessageListAdapter(context, messageList);
                
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper
                        .showListDialog(context,
                                    adapter,
                                    false,
                                    context.getString(R.string.btnCLOSE_upperCase),
                                    new ItemClickHandler(dialogHelper,
                                        onSelectionListener,
                                        1));
                
                // The dismiss listener is set only after showListDialog has run.
                dialogHelper.dialog.setOnDismissListener(new DismissListener(onDAlogDismissed, dialogHelper));
            }
        }
    }

    public Messages_helper(android.content.Context context){
        this.context = context;
    }

    public enum scrollMsg{
        scrollToEnd,
        doNotScroll,
    }

    public interface SelectionListener{
        void onSelected(
                final Recipient  msg);
    }
}
