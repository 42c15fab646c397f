/*
 * Holds the result codes, command set and ordered step list of a firmware update, plus a step
 * counter and the last command sent.
 */
package com.renretro.coswheelcar;

public class UpdateFirmWare
{
    public UpdateFirmWare()
    {
        super();
    }

    public enum CmdResult
    {
        Cmd_Execute_Successfully,
        Invalid_Cmd_Verify_Fail,
        Invalid_Cmd_Not_Support,
        Cmd_Execute_Fail;
    }

    public enum Command
    {
        Cmd_Nop,//no operation
        Cmd_Start_Update,
        Cmd_Updating_Flash,
        Cmd_End_Update,
        Cmd_Set_Successful_Flag,
        Cmd_Restart_Target,
        Cmd_Read_Flash,
        Cmd_Erase_Flash,
        Cmd_Set_Enter_UpdateMode_Flag,
        Cmd_Get_SystemInfo;
    }

    /**
     * Steps in the order an update runs: the device is told to enter update mode and restarted,
     * then reconnected, erased, written, flagged as successful, ended and restarted again.
     */
    public enum UpdateSteps
    {
        Connect_Device,
        Send_Cmd_Set_Enter_UpdateMode,
        Send_Cmd_Restart_Target,
        Connect_Device_Again,
        Send_Cmd_Erase_Flash,
        Send_Start_Update,
        Send_Updating_Flash,
        Send_Cmd_Set_Successful_Flag,
        Send_Cmd_End_Update,
        Send_Cmd_Restart_Target_Again;
    }

    /**
     * Step counter; goNextStep raises it before choosing a case.
     */
    public int mCurStep=0;
    public Command mLastSentCmd=Command.Cmd_Nop;

    public void init()
    {

    }

    public void startUpdate()
    {
        // Records the start command as the last one sent.
        mLastSentCmd=Command.Cmd_Start_Update;

    }

    public void goNextStep()
    {
        mCurStep++;
        switch(mCurStep)
        {
            case 0:
                break;

        }
    }
}
