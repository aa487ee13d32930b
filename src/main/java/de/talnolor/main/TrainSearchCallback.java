/*
 * Callback for the incomplete-input dialog: on any page change it navigates the current stack back
 * to the train search screen.
 */
package de.talnolor.main;

class TrainSearchCallback implements PageListener
{

    TrainSearchCallback(DetailListener s)
    {
        trainsearchscreen = s;
    }

    @Override
    public void onPageChanged(int i)
    {
        trainsearchscreen.talnolorContext.getTalnolorApp().navigateInCurrentStack(trainsearchscreen, trainsearchscreen, 9);
    }

    final DetailListener trainsearchscreen;
}
