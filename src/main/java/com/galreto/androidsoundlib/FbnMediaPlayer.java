package com.galreto.androidsoundlib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

public class FbnMediaPlayer 
{
	private static final String LOG_TAG = "androidsoundlib";
	
	/**
	 * Shared by all channels and must be created before Play with a SoundPool type.
	 */
	public static SoundPool sp; //пул для проигрывания коротких звуков
	/**
	 * Static, so every instance shares the last limit passed to a constructor.
	 */
	private static int MAX_SHORT_SIZE;
	/**
	 * The channel that started each SoundPool load, by sample id: the pool keeps only the last
	 * listener set, so every load is handed on to its own channel.
	 */
	private static final SparseArray<FbnMediaPlayer> spLoads = new SparseArray<FbnMediaPlayer>();
	
	private boolean isLoop, showLog;
	private long offSet, pauseTimer;
	private int volume; //дефолтная громкость 100
	private int position, duration, timecicle, mediaPlayerPausePosition;
	private int Channel, soundID, streamID; //ID канала, ID загруженного звука, ID проигрываемого потока
	private MediaPlayer mediaPlayer; //плеер для проигрывания длинных звуков
	public enum TypePlayer{SOUNDPOOL,MEDIAPLAYER}
	private TypePlayer playerType;
	public enum StatePlayer{PREPARE,PLAYBACK,STOP,PAUSE,FAILED}
	private StatePlayer playerState = StatePlayer.STOP;
	private LoadCompleteListener spLoadListener; 
	private Handler handler;
	private long initTimer;
	public static OnStartedPlayback startedPlayback;
	public static OnStopedPlayback stopedPlayback;
	
	public FbnMediaPlayer(boolean islog, int maxShortSize, int channel)
	{
		Channel = channel; //Номер канала
		showLog = islog; //показать лог
		
		position = 0; //начальная позиция ноль
		offSet = 0;
		mediaPlayer = null;
		volume = 100;
		
		MAX_SHORT_SIZE = maxShortSize; //максимальный размер для короткого звука
				
		spLoadListener = new LoadCompleteListener();
		handler = new Handler();
		
		if(showLog)
		{
			Log.i(LOG_TAG, "Create FbnMediaPlayer for channel: "+Channel);
		}
	}
	
	public long GetFileHash()
	{
		return offSet;
	}
	
	public void Play(AssetFileDescriptor afd, boolean loop, int typePlayer)
	{
		isLoop = loop; //устанавливаем зацикленность
		// Stop runs before the new player type is chosen, so it acts on the type of the previous
		// sound.
		Stop();
		
		switch(typePlayer)
		{
			case 0: //AUTOMATIC
				// Files longer than MAX_SHORT_SIZE bytes go to MediaPlayer, the rest to the
				// SoundPool; the size compared is the descriptor length, not the playing time.
				if(afd.getLength()>MAX_SHORT_SIZE) //если звук больше чем предел
				{
					playerType = TypePlayer.MEDIAPLAYER; //устанавливаем тип проигрывателя
				}
				else //если звук меньше чем предел
				{
					playerType = TypePlayer.SOUNDPOOL; //устанавливаем для проигрывания сфх
				}
				break;
			case 1: //SOUNDPOOL
				playerType = TypePlayer.SOUNDPOOL;
				break;
			case 2: //MEDIAPLAYER
				playerType = TypePlayer.MEDIAPLAYER;
				break;
		}
		
		if (playerType == TypePlayer.MEDIAPLAYER) //если играем через обычный плеер
		{
			if (afd == null) //если нет обьекта файла
			{
				Log.i(LOG_TAG, "Fd is Null!");
			}
			
			offSet = afd.getStartOffset(); //ИД трека
			
			if(mediaPlayer != null) //если плеер не нулл
			{
				mediaPlayer.release(); //очищаем плеер
				mediaPlayer = null; //оставляем нулл
			}
			
			mediaPlayer = new MediaPlayer(); //создаем плеер
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); //устанавливаем тип проигрывания
			
			mediaPlayer.setOnPreparedListener(new PreparedListener());
			mediaPlayer.setOnCompletionListener(new CompletionListener());
			mediaPlayer.setOnErrorListener(new ErrorListener());
			
			try
			{
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				mediaPlayer.prepareAsync(); //Асинхронная загрузка медиа файла
				playerState = StatePlayer.PREPARE;
				if(showLog)
				{
					Log.i(LOG_TAG, "MP load Id: "+offSet+", Channel: "+Channel);
				}
			}
			catch(Exception e) //если ошибка
			{
				playerState = StatePlayer.FAILED;
			}
		}
		else //иначе проигрываем через сфх пулл
		{
			// The start offset of the asset is used as the track key: a repeat Play of the same
			// offset with a loaded sample replays it without reloading, while any other offset
			// reloads.
			if(afd.getStartOffset() == offSet) //если оффсет равен нынешнему
			{
				if(soundID > 0) //если файл загружен
				{
					// timecicle accumulates: Stop resets it to 0, then each start adds one
					// duration, so the non-looping timer stops after e.g. 1500 ms for a 1500 ms
					// sound.
					timecicle = timecicle+duration; //получаем время с прошлого запуска + длительность
					if(isLoop) //если оно на повторе
					{
						streamID = sp.play(soundID, volume/100f, volume/100f, 0, -1, 1); //Проигрываем звук
					}
					else
					{
						streamID = sp.play(soundID, volume/100f, volume/100f, 0, 0, 1); //Проигрываем звук
					}
					
					initTimer = System.currentTimeMillis();
					handler.post(spTimer);
					playerState = StatePlayer.PLAYBACK;
					
					if(showLog)
					{
						Log.i(LOG_TAG, "SP play Id: "+offSet+" Channel: "+Channel+" Loop: "+isLoop);
					}
				}
				else //если нет, то грузится через загрузчик
				{
					duration = SoundPoolGetDuration(afd); //устанавливаем длину
					LoadToSoundPool(afd);
				}
			}
			else //если оффсет не равен предыдущему воспроизведенному 
			{
				offSet = afd.getStartOffset(); //записываем его как новый для воспроизведения
				duration = SoundPoolGetDuration(afd); //задаем новую длину
				LoadToSoundPool(afd); //загружаем
			}
		}
	}
	
	/**
	 * Measures the length by preparing a throwaway MediaPlayer synchronously on the calling
	 * thread; returns -1 when the file cannot be prepared.
	 */
	private int SoundPoolGetDuration(AssetFileDescriptor afd)
	{
		MediaPlayer mp = new MediaPlayer();
		int retValue;
		try
		{
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mp.prepare();
			retValue = mp.getDuration();
			mp.release();
		}
		catch(Exception e)
		{
			retValue = -1;
			mp.release();
		}
		return retValue;
	}
	
	private void LoadToSoundPool(AssetFileDescriptor afd)
	{
		sp.setOnLoadCompleteListener(spLoadListener); //Подключаем слушатель окончания загрузки в пул
		
		// A channel holds at most one loaded SoundPool sample, so the previous one is unloaded
		// before the new load.
		if(soundID>0) //если звук уже загружен
		{
			sp.unload(soundID); //выгружаем
			soundID = 0; //сбрасываем
		}
		
		try
		{
			// Loading is asynchronous; playback starts in LoadCompleteListener, and the state
			// stays PREPARE until then.
			soundID = sp.load(afd, 1); //и загружаем
			spLoads.put(soundID, this);
			playerState = StatePlayer.PREPARE;
			
			if(showLog)
			{
				Log.i(LOG_TAG, "SP load sound Id: "+offSet+", Channel: "+Channel);
			}
		}
		catch(Exception e)
		{	
			soundID = 0;
			playerState = StatePlayer.FAILED;
			if(showLog)
			{
				Log.i(LOG_TAG, "SP is failed Id: "+offSet+", Channel: "+Channel);
			}
		}
	}
	
	public void Stop()
	{
		// Position and the stop timer are reset even if nothing is playing, so the next start
		// counts from zero; a pending timer tick of the previous sound is dropped.
		timecicle = 0; //сбрасываем оставшийся таймер до конца воспроизведения
		position = 0; //сбрасываем таймер
		handler.removeCallbacks(spTimer);
		
		if(playerType == TypePlayer.MEDIAPLAYER)
		{
			if(mediaPlayer != null && (playerState == StatePlayer.PLAYBACK || playerState == StatePlayer.PAUSE)) //если МП не нулл и либо воспроизводит, либо на паузе
			{
				mediaPlayer.stop(); //останавливаем воспроизведение
				
				// The static stopedPlayback listener is called without a null check, so it has to
				// be set before anything is stopped.
				stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);
				
				playerState = StatePlayer.STOP;
				if(showLog)
				{
					Log.i(LOG_TAG, "MP stopped Id: "+offSet+" Channel: "+Channel);
				}
			}
			else if(mediaPlayer != null && playerState == StatePlayer.PREPARE) //если МП еще готовится
			{
				// Released, so the prepared callback never starts the stopped sound.
				mediaPlayer.release();
				mediaPlayer = null;
				playerState = StatePlayer.STOP;
			}
		}
		else if(sp != null) //иначе сфх пулл
		{
			if(playerState == StatePlayer.PLAYBACK || playerState == StatePlayer.PAUSE)
			{
				// The sample is unloaded on stop, so the next Play of the same offset loads it
				// again.
				sp.stop(streamID);
				sp.unload(soundID);
				soundID = 0;
				stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);
				playerState = StatePlayer.STOP;
				if(showLog)
				{
					Log.i(LOG_TAG, "SP stopped Id: "+offSet+" Channel: "+Channel);
				}
				
			}
			else if(playerState == StatePlayer.PREPARE) //если звук еще грузится
			{
				// Unloaded, so the load-complete callback finds another id and does not play it.
				sp.unload(soundID);
				soundID = 0;
				playerState = StatePlayer.STOP;
			}
		}
	}
	
	public void Pause()
	{
		if(playerType == TypePlayer.MEDIAPLAYER)
		{
			if(mediaPlayer != null && playerState == StatePlayer.PLAYBACK) //если МП не нулл и воспроизводит
			{
				mediaPlayer.pause(); //ставим на паузу и записываем позицию паузы
				mediaPlayerPausePosition = mediaPlayer.getCurrentPosition();
				pauseTimer = System.currentTimeMillis();
				
				playerState = StatePlayer.PAUSE;
				if(showLog)
				{
					Log.i(LOG_TAG, "MP pause Id: "+offSet+" Channel: "+Channel+" Loop: "+isLoop);
				}
			}	
		}
		else if(sp != null) //иначе сфх пулл
		{
			if(playerState == StatePlayer.PLAYBACK)
			{
				sp.pause(streamID);
				pauseTimer = System.currentTimeMillis();
				playerState = StatePlayer.PAUSE;
				if(showLog)
				{
					Log.i(LOG_TAG, "SP pause Id: "+offSet+" Channel: "+Channel+" Loop: "+isLoop);
				}
			}
		}
	}
	
	public void Resume()
	{
		if(playerType == TypePlayer.MEDIAPLAYER)
		{
			if(mediaPlayer != null && playerState == StatePlayer.PAUSE) //если МП не нулл и на паузе
			{
				mediaPlayer.seekTo(mediaPlayerPausePosition);
				mediaPlayer.start();
				// Shifts the start time forward by the paused span so position keeps counting from
				// where it paused: started at 1000, paused at 3000, resumed at 5000 gives
				// initTimer 3000 and position 2000.
				initTimer = System.currentTimeMillis() - pauseTimer + initTimer;
				handler.post(spTimer);
				playerState = StatePlayer.PLAYBACK;
				if(showLog)
				{
					Log.i(LOG_TAG, "MP resume Id: "+offSet+" Channel: "+Channel+" Loop: "+isLoop);
				}
			}	
		}
		else if(sp != null) //иначе сфх пулл
		{
			if(playerState == StatePlayer.PAUSE)
			{
				sp.resume(streamID);
				initTimer = System.currentTimeMillis() - pauseTimer + initTimer;
				handler.post(spTimer);
				playerState = StatePlayer.PLAYBACK;
				if(showLog)
				{
					Log.i(LOG_TAG, "SP resume Id: "+offSet+" Channel: "+Channel+" Loop: "+isLoop);
				}
			}
		}
	}

	public void SetVolume(int vol)
	{
		// Values outside 0..100 are ignored and the current volume is kept.
		if(vol>100) //если превышаем максимальную громкость, игнорируем
		{
		}
		else if(vol<0) //если отрицательная громкость, игнорируем
		{
		}
		else
		{
			if(volume != vol)
			{
				if(showLog)
				{
					Log.i(LOG_TAG, "Change volume for Channel:"+Channel+" from "+volume+" to "+vol);
				}
			
				volume = vol; //устанавливаем новую
			}
			
			if(playerType == TypePlayer.MEDIAPLAYER)
			{
				if(mediaPlayer != null)
				{
					// Volume is kept as 0..100 and scaled to the 0.0..1.0 range the players take.
					mediaPlayer.setVolume(volume/100f, volume/100f); //устанавливаем текущую громкость
				}
			}
			else //иначе сфх пулл
			{
				if(sp != null)
				{
					sp.setVolume(streamID, volume/100f, volume/100f);
				}
			}
		}
	}
	
	/**
	 * Seeking works only with MediaPlayer; for SoundPool the call does nothing.
	 */
	public void SetPosition(int time)
	{
		if(playerType == TypePlayer.MEDIAPLAYER)
		{
			if(mediaPlayer != null)
			{
				mediaPlayer.seekTo(time);
			}
		}
	}
	
	public int GetVolume()
	{
		return volume;
	}

	public int GetDuration()
	{
		return duration;
	}
	
	public int GetPosition() //метод проброса обновленной позиции проигрывателя
	{
		return position;
	}
	
	/**
	 * Returns 1 for SoundPool, 2 for MediaPlayer and -1 before any Play.
	 */
	public int GetTypePlayer()
	{
		int typeplayer = -1;
		if(playerType == TypePlayer.SOUNDPOOL)
		{
			typeplayer = 1;
		}
		else if(playerType == TypePlayer.MEDIAPLAYER)
		{
			typeplayer = 2;
		}
		return typeplayer;
	}
	//0 - Stopped
	//1 - Playback
	//2 - Pause
	//3 - Failed
	//4 - Preparing
	public int GetStatus()
	{
		int state = 0;
		if(playerState == StatePlayer.PLAYBACK)
		{
			state = 1;
		}
		else if(playerState == StatePlayer.PAUSE)
		{
			state = 2;
		}
		if(playerState == StatePlayer.STOP)
		{
			state = 0;
		}
		else if(playerState == StatePlayer.FAILED)
		{
			state = 3;
		}
		else if(playerState == StatePlayer.PREPARE)
		{
			state = 4;
		}
		
		return state;
	}
	
	
	final Runnable spTimer = new Runnable() //таймер для отсчета позиции проигрывателя
	{
		//обновление позиции каждую мс
		public void run() 
        {         
			position = (int) (System.currentTimeMillis()-initTimer);
			
			if(playerType == TypePlayer.SOUNDPOOL)
			{
				// SoundPool gives no completion callback, so a non-looping sound is treated as
				// finished once the elapsed time reaches timecicle; a looping sound is never
				// stopped here.
				if(position>=timecicle&&!isLoop)
				{
					Stop();
				}
			}
			if(playerState == StatePlayer.PLAYBACK)
			{
				// Reposts itself every 1 ms only while playing; pause or stop ends the loop, and
				// Resume or a new start posts it again.
				handler.postDelayed(this, 1);
			}
			else if(playerState == StatePlayer.STOP)
			{
				position = 0;
				timecicle = 0;
			}
        }
	};
	
	private class PreparedListener implements MediaPlayer.OnPreparedListener  
	{
		public void onPrepared(MediaPlayer mp) 
		{
			// Only now is the duration known for MediaPlayer, so timecicle and the start callback
			// wait for this point.
			duration = mediaPlayer.getDuration();
			timecicle = timecicle+duration;
			
			mediaPlayer.seekTo(0); //переставляем на начало воспроизведения
			if (isLoop) 
			{
				mediaPlayer.setLooping(isLoop);
			}
			mediaPlayer.setVolume(volume/100f, volume/100f); //устанавливаем текущую громкость
			
			mediaPlayer.start();
			playerState = StatePlayer.PLAYBACK;
			
			initTimer = System.currentTimeMillis();
			handler.post(spTimer);			

			// The static startedPlayback listener is called without a null check, so it has to be
			// set before any sound is prepared.
			startedPlayback.onStarted(Channel, duration, GetTypePlayer(), offSet);
			if(showLog)
			{
				Log.i(LOG_TAG, "MP play sound Id: "+offSet+" Channel: "+Channel+" Loop: "+isLoop);
			}
		}
	}
	
	private class CompletionListener implements MediaPlayer.OnCompletionListener  
	{
		public void onCompletion(MediaPlayer mp)  
		{
			if(mediaPlayer != null)
			{
				// The player is released after completion, so Pause, Resume and SetPosition do
				// nothing until the next Play.
				mediaPlayer.release();
				mediaPlayer = null;
			}
			stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);
			if(playerState != StatePlayer.FAILED) //ошибка остается видна в статусе
			{
				playerState = StatePlayer.STOP;
			}
			timecicle = 0;
			position = 0;
			if(showLog)
			{
				Log.i(LOG_TAG, "MP stop Id: "+offSet+" Channel: "+Channel);
			}
		}
	}
	 
	private class ErrorListener implements MediaPlayer.OnErrorListener  
	{
		public boolean onError(MediaPlayer mp, int what, int extra) 
		{
			if(showLog) 
			{
				Log.i(LOG_TAG, "MP is failed Id: "+offSet+" Channel: "+Channel);
			}
			
			playerState = StatePlayer.FAILED;
			
			// Returning false makes MediaPlayer also call the completion listener, which releases
			// the player and keeps the FAILED state.
			return false;
		}
	}

	private class LoadCompleteListener implements SoundPool.OnLoadCompleteListener
	{
		public void onLoadComplete(SoundPool Sp, int sampleId, int status)
		{
			// A load started by another channel goes to that channel; a sample unloaded or replaced
			// since (stopped while loading) is not played.
			FbnMediaPlayer owner = spLoads.get(sampleId);
			if(owner != FbnMediaPlayer.this)
			{
				if(owner != null)
				{
					owner.spLoadListener.onLoadComplete(Sp, sampleId, status);
				}
				return;
			}
			spLoads.remove(sampleId);
			if(sampleId != soundID)
			{
				return;
			}
			
			// Plays the id returned by load whatever the status is; a loop count of -1 repeats
			// forever, 0 plays once.
			timecicle = timecicle+duration;
			
			if(isLoop) //если оно на повторе
			{
				streamID = sp.play(soundID, volume/100f, volume/100f, 0, -1, 1); //Проигрываем звук
			}
			else
			{
				streamID = sp.play(soundID, volume/100f, volume/100f, 0, 0, 1); //Проигрываем звук
			}
			
			initTimer = System.currentTimeMillis();
			handler.post(spTimer);
			
			startedPlayback.onStarted(Channel, duration, GetTypePlayer(), offSet);
			playerState = StatePlayer.PLAYBACK;
			
			if(showLog)
			{
				Log.i(LOG_TAG, "SP play sound Id: "+offSet+" Channel: "+Channel+" Loop: "+isLoop);
			}
		}
	}
}
