/*
 * Stores the user's pick from a single-choice dialog list. onClick saves the chosen index and
 * fills the other output arrays from the matching "¶"-separated entry in datCecos, and the shown
 * text from cecos at the same index. Each output is a one-element array written only at index 0,
 * so the code that built the listener reads the results through the same arrays.
 */
package com.evdetor.controlrollapp;

import android.content.DialogInterface;

class CecosSelectListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int[] checkedItem;
    final int[] cliSel;
    final String[] datCecos;
    final int[] secSel;
    final int[] insSel;
    final String[] textCecosSel;
    final String[] cecos;
    final double[] latitudIns;
    final double[] longitudIns;
    final int[] tolerancia;

    CecosSelectListener(MainActivity activity,
                        int[] checkedItem,
                        int[] cliSel,
                        String[] datCecos,
                        int[] secSel,
                        int[] insSel,
                        String[] textCecosSel,
                        String[] cecos,
                        double[] latitudIns,
                        double[] longitudIns,
                        int[] tolerancia) {

        this.activity = activity;
        this.checkedItem = checkedItem;
        this.cliSel = cliSel;
        this.datCecos = datCecos;
        this.secSel = secSel;
        this.insSel = insSel;
        this.textCecosSel = textCecosSel;
        this.cecos = cecos;
        this.latitudIns = latitudIns;
        this.longitudIns = longitudIns;
        this.tolerancia = tolerancia;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        checkedItem[0] = which;
        // Fields 0, 1, 2 and 7 must parse as integers and 5 and 6 as decimals with a comma or dot;
        // fields 3 and 4 are not read. For example "3¶1¶7¶a¶b¶-33,45¶-70,66¶50" gives 3, 1, 7,
        // -33.45, -70.66 and 50. A short entry or a bad number throws, and values assigned before
        // that point stay written.
        cliSel[0] = Integer.parseInt(datCecos[which].split("¶")[0]);
        secSel[0] = Integer.parseInt(datCecos[which].split("¶")[1]);
        insSel[0] = Integer.parseInt(datCecos[which].split("¶")[2]);
        textCecosSel[0] = cecos[which];
        latitudIns[0] = Double.parseDouble(datCecos[which].split("¶")[5].replace(",", "."));
        longitudIns[0] = Double.parseDouble(datCecos[which].split("¶")[6].replace(",", "."));
        tolerancia[0] = Integer.parseInt(datCecos[which].split("¶")[7]);
    }
}
